/*
 * Plain int codes; the private constructor keeps the class from being instantiated, and nothing
 * here checks that a state value lies in 0 to 3.
 */
package com.Obdator.Obdator;

/**
 * When an interstitial runs the callback given to InterstitialHelperBase.show, as its getState()
 * gives it.
 */
public final class InterstitialState
{
	/** Before the interstitial is shown. */
	public static final int CALLBACK_BEFORE_SHOW = 0;
	/** Once show has asked for the interstitial. */
	public static final int CALLBACK_AFTER_SHOW = 1;
	/** When the interstitial pauses the screen. */
	public static final int CALLBACK_ON_PAUSE = 2;
	/** When the interstitial pauses the screen or is destroyed. */
	public static final int CALLBACK_ON_PAUSE_OR_DESTROY = 3;

	private InterstitialState()
	{
	}
}
