package com.Obdator.Obdator;

import android.widget.Toast;

/**
 * Runnable used to report that the track info could not be retrieved.
 */
final class Audio249458$19 implements Runnable {

	final Audio249458 owner;


	Audio249458$19(Audio249458 owner) {
		this.owner =owner;
	}



	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
