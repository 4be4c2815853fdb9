/*
 * Checks when InterstitialHelperBase.show runs the callback for each state, using a private
 * subclass whose readiness is fixed when it is built. Its isReadyFor logs "ready?" and the
 * callback logs "callback" into one shared list. The order of those entries shows whether show ran
 * the callback before or after the readiness check, or left it to onPause or onDestroy. take()
 * empties the list between steps, so each assertion sees only what the latest calls added.
 */
package com.Obdator.Obdator;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When InterstitialHelperBase runs the callback given to show, for each InterstitialState. Nothing
 * in the program shows an interstitial (AdHelper's is never ready), so an interstitial of the
 * test's own stands for one that is.
 */
@RunWith( RobolectricTestRunner.class )
public class InterstitialHelperBaseTest
{
	/**
	 * Shared by the callback and the inner Interstitial, so entries appear in call order.
	 */
	private final List<String> events = new ArrayList<String>();
	private final Activity activity = Robolectric.buildActivity( Activity.class ).get();
	private final Runnable callback = new Runnable()
	{
		@Override
		public void run()
		{
			events.add( "callback" );
		}
	};

	@Test
	public void theCallbackRunsOnceAroundShowPauseOrDestroyAsTheStateSays()
	{
		assertTrue( new Interstitial( InterstitialState.CALLBACK_BEFORE_SHOW, true ).show( activity, callback ) );
		// For CALLBACK_BEFORE_SHOW the callback runs before readiness is even checked.
		assertEquals( Arrays.asList( "callback", "ready?" ), take() );

		assertTrue( new Interstitial( InterstitialState.CALLBACK_AFTER_SHOW, true ).show( activity, callback ) );
		assertEquals( Arrays.asList( "ready?", "callback" ), take() );

		final Interstitial onPause = new Interstitial( InterstitialState.CALLBACK_ON_PAUSE, true );
		onPause.show( activity, callback );
		onPause.onDestroy();
		// With CALLBACK_ON_PAUSE, onDestroy does not run the callback.
		assertEquals( Arrays.asList( "ready?" ), take() );
		onPause.onPause();
		onPause.onPause();
		// The first onPause runs the callback; the second does not run it again.
		assertEquals( Arrays.asList( "callback" ), take() );

		final Interstitial onDestroy = new Interstitial( InterstitialState.CALLBACK_ON_PAUSE_OR_DESTROY, true );
		onDestroy.show( activity, callback );
		onDestroy.onDestroy();
		// With CALLBACK_ON_PAUSE_OR_DESTROY, onDestroy is enough to run it.
		assertEquals( Arrays.asList( "ready?", "callback" ), take() );

		// An interstitial that is not ready runs the callback at once, whatever its state.
		assertFalse( new Interstitial( InterstitialState.CALLBACK_ON_PAUSE, false ).show( activity, callback ) );
		assertEquals( Arrays.asList( "ready?", "callback" ), take() );
	}

	private List<String> take()
	{
		// Copies, then clears, so the next take returns only later events.
		final List<String> taken = new ArrayList<String>( events );
		events.clear();
		return taken;
	}

	/**
	 * An inner, non-static class, so it can log into the test's events list.
	 */
	private final class Interstitial extends InterstitialHelperBase
	{
		private final int state;
		private final boolean ready;

		Interstitial( final int state, final boolean ready )
		{
			this.state = state;
			this.ready = ready;
		}

		@Override
		protected int getState()
		{
			return state;
		}

		@Override
		protected boolean canShow( final Activity activity )
		{
			return ready;
		}

		/**
		 * canShow, isReady and isReadyFor all return the same flag, so no check can disagree; only
		 * isReadyFor records that it was asked.
		 */
		@Override
		protected boolean isReady()
		{
			return ready;
		}

		@Override
		protected boolean isReadyFor( final Activity activity )
		{
			events.add( "ready?" );
			return ready;
		}

		@Override
		protected void load()
		{
		}
	}
}
