package com.Obdator.Obdator;

import android.widget.Toast;

/**
 * Runnable shows a toast explaining we couldn't get track info for an item,
 * and closes the Progress Dialog previously shown. 
 * Only call on UI thread.
 */
final class Audio249621_ErrorToastRunnable implements Runnable {
	private final Audio249621 owner;
	Audio249621_ErrorToastRunnable(Audio249621 audio) { owner = audio; }
	/**
	 * removeDialog is a deprecated Activity method. Suppression only silences that warning.
	 */
	@SuppressWarnings("deprecation")
	@Override public final void run() {
		owner.removeDialog(3); // dismiss the progress dialog
		// Dialog 3 is removed first, so the progress dialog does not stay on screen behind the
		// toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
