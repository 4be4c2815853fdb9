/*
 * Closes dialog 3 on the owning Audio249573 and shows a long toast saying track info could not be
 * fetched.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	/**
	 * Outer this ref
	 */
	final Audio249573 owner;
		
	TrackInfoErrorRunnable(Audio249573 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
