package com.Obdator.Obdator;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info
 * could not be retrieved.
 */
final class Audio249440$19 implements Runnable
{
	final /* synthetic */ Audio249440 this$0;

	Audio249440$19(final Audio249440 activity)
	{
		this.this$0 = activity;
	}

	/**
	 * Removes dialog 3 before showing the long toast.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
