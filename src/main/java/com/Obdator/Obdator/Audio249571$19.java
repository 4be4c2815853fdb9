package com.Obdator.Obdator;

import android.widget.Toast;

/**
 * Used on failure. It closes the waiting dialog without opening the info dialog and shows a toast
 * instead.
 */
final class Audio249571$19 implements Runnable {
	final Audio249571 owner;

	Audio249571$19(Audio249571 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismiss the waiting dialog
		owner.removeDialog(3);
		// Show a "Toast" popup to the user
		Toast
				.makeText(owner,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
};
