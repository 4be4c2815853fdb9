/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249572$19 implements Runnable {
			private final Audio249572 activity;
			
			Audio249572$19(Audio249572 activity) {
				this.activity = activity;
			}
			
			@Override
			public final void run() {
				activity.removeDialog(3);
				
				Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		};
