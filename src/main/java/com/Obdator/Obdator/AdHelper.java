/*
 * Hides a screen's content-ad layout and keeps the shared interstitial helper loading. refresh and
 * onInterstitialStateChanged both go through loadInterstitial, which calls load only when the
 * helper is enabled, not ready, and no load is under way (the static
 * InterstitialHelperBase.loading flag). With NoInterstitial as the helper, isReady is always false
 * and load does nothing, so every call that passes the checks reaches an empty load.
 */
package com.Obdator.Obdator;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad network, which cannot be reached here: no content ad is ever loaded,
 * so a screen's ad layout is hidden, and the interstitial helper is never ready, so an
 * interstitial is never shown and show() runs its callback at once.
 */
public class AdHelper
{
	/**
	 * The app's interstitial helper.
	 */
	static final InterstitialHelperBase interstitial = new NoInterstitial();

	/**
	 * Puts a content ad in the screen's layout. There is no ad to put there, so it is hidden.
	 */
	public static void attach( final Activity activity, final LinearLayout layout )
	{
		// A null layout is skipped.
		if ( layout != null )
		{
			layout.setVisibility( View.GONE );
		}
	}

	/**
	 * Called when a screen comes back: loads the next interstitial.
	 */
	public static void refresh()
	{
		loadInterstitial();
	}

	/**
	 * Called by InterstitialHelperBase after show, and when the interstitial pauses the screen or
	 * is destroyed: loads the next interstitial.
	 */
	static void onInterstitialStateChanged()
	{
		loadInterstitial();
	}

	private static void loadInterstitial()
	{
		// The three checks keep a second load from starting while one is running or while an ad is
		// already waiting.
		if ( interstitial.enabled && !interstitial.isReady() && !InterstitialHelperBase.loading )
		{
			interstitial.load();
		}
	}

	/**
	 * The interstitial helper of the stand-in: with no ad network it loads nothing and is never
	 * ready.
	 */
	static final class NoInterstitial extends InterstitialHelperBase
	{
		@Override
		protected int getState()
		{
			return InterstitialState.CALLBACK_AFTER_SHOW;
		}

		@Override
		protected boolean canShow( final Activity activity )
		{
			// Every screen is refused, so no interstitial is shown on any of them.
			return false;
		}

		@Override
		protected boolean isReady()
		{
			return false;
		}

		@Override
		protected boolean isReadyFor( final Activity activity )
		{
			return false;
		}

		@Override
		protected void load()
		{
			// No ad network: there is nothing to load.
		}
	}
}
