/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249475$19 implements Runnable {
	
	final Audio249475 outer;
	
	Audio249475$19 (Audio249475 arg1) {
		super();
		outer = arg1;
	}

	@Override
	public final void run() {
		
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
