/*
 * Base for interstitial helpers that runs a caller's callback at a moment picked by the subclass's
 * getState(): before showing, after showing, on pause or on pause-or-destroy. show, onPause and
 * onDestroy report to AdHelper.onInterstitialStateChanged. A single static broadcast receiver,
 * added and removed through registerReceiver and unregisterReceiver, watches playback state and
 * fills the shared static audio fields.
 */
package com.Obdator.Obdator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
				// valueOf throws if the STATE extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						// Only the first Paused broadcast after awaitingItem is set stores an
						// item, because clearing the flag makes later pauses leave currentItem
						// alone.
						if (InterstitialHelperBase.awaitingItem) {
							InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.Obdator.Obdator.extra.CURRENT_ITEM");
							InterstitialHelperBase.awaitingItem = false;
						}
						break;	
					default:
						break;
				}
			}
		}
	}
	
	private static AudioServiceReceiver audioServiceReceiver;

	static void registerReceiver(Context context) {
		// Repeat calls do nothing, so at most one receiver is registered through this field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioServiceReceiver, filter);
		}	
	}
	
	static void unregisterReceiver(Context context) {
		if (audioServiceReceiver != null) {
			// Unregistering a receiver this context does not hold throws IllegalArgumentException;
			// the field is cleared anyway, so a later registerReceiver can add a new one.
			try {
				context.unregisterReceiver(audioServiceReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			audioServiceReceiver = null;
		}
	}
	
	boolean enabled = true;

	protected abstract int getState();
	protected abstract boolean canShow(Activity activity);

	/**
	 * Holds the callback until the state's trigger fires; runPendingCallback nulls it, so it runs
	 * at most once.
	 */
	private Runnable pendingCallback;
	
	private void runPendingCallback() {
		if (pendingCallback != null) {
			pendingCallback.run();
			pendingCallback = null;
		}
	}
	
	public final boolean show(Activity activity, Runnable callback) {
		
		// Replaces any earlier callback that has not run yet.
		pendingCallback = callback;
		
		// With CALLBACK_BEFORE_SHOW the callback runs first, so the later not-ready branch finds
		// it null and does not run it again.
		if (getState() == InterstitialState.CALLBACK_BEFORE_SHOW) {
			runPendingCallback();
			AdHelper.onInterstitialStateChanged();
		}
		boolean result = isReadyFor(activity);
		// If isReadyFor returns false, the callback runs at once whatever the state. Otherwise it
		// waits for onPause or onDestroy, except under CALLBACK_AFTER_SHOW.
		if (!result || getState() == InterstitialState.CALLBACK_AFTER_SHOW) {
			runPendingCallback();
			AdHelper.onInterstitialStateChanged();
		}
		return result;
	}

	protected abstract boolean isReady();
	
	protected abstract boolean isReadyFor(Activity activity);
	protected void onShown() {}
	
	protected final void onPause() {
		if (getState() == InterstitialState.CALLBACK_ON_PAUSE || getState() == InterstitialState.CALLBACK_ON_PAUSE_OR_DESTROY) {
			runPendingCallback();
		}
		AdHelper.onInterstitialStateChanged();
	}
	
	protected final void onDestroy() {
		// Under plain CALLBACK_ON_PAUSE a callback still pending here is not run.
		if(getState() == InterstitialState.CALLBACK_ON_PAUSE_OR_DESTROY) {
			runPendingCallback();
		}
		AdHelper.onInterstitialStateChanged();
	}
	
	static Context appContext;
	static boolean loading;
	static boolean awaitingItem;
	static AudioItem currentItem;
	
	protected abstract void load();
}
