package com.Obdator.Obdator;

/**
 * The attribute sets of the app's custom views, as R declares them.
 */
final class ViewAttrs {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
