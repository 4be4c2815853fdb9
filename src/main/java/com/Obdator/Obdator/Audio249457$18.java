/*
 * Fills the activity's dialog fields from the audio item alone, with every track field empty, then
 * marks track info as loaded and shows the dialog.
 */
package com.Obdator.Obdator;

final class Audio249457$18 implements Runnable
{
	final AudioItem item;

	final Audio249457 activity;

	Audio249457$18(Audio249457 instance, AudioItem item)
	{
		this.activity = instance;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio249457.access$5100(activity);
		activity.dialogItemName = item.name;
		// The track fields are blanked so that values left from an earlier item do not appear.
		activity.dialogArtist = "";
		activity.dialogTrackTitle = "";
		activity.dialogAlbum = "";
		activity.dialogComment = "";
		activity.dialogItemDescription = item.description;
		Audio249457.access$4900(activity);
		activity.trackInfoLoaded = true;
		Audio249457.access$5300(activity);
		activity.showDialog(2);
	}
}
