/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249457$19 implements Runnable
{
	final Audio249457 activity;

	Audio249457$19(Audio249457 instance)
	{
		this.activity = instance;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
			).show();
	}
}
