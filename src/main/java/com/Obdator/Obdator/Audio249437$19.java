/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249437$19 implements Runnable {
				final Audio249437 owner;

		Audio249437$19(Audio249437 owner) {
			this.owner = owner;
		}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
