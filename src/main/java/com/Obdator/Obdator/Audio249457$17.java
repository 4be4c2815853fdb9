/*
 * When track information arrives, copies the item's name and description and the track's artist,
 * title and album into the activity's dialog fields, marks track info as loaded and shows the
 * dialog.
 */
package com.Obdator.Obdator;

/**
 * Shows the audio item dialog once the track information on the supplied
 * AudioItem has been obtained.
 */
final class Audio249457$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio249457 activity;

	Audio249457$17(Audio249457 instance, AudioItem item)
	{
		activity = instance;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		activity.removeDialog(3);
		Audio249457.access$5100(activity);
		activity.dialogItemName = item.name;
		// A null track still opens the dialog, with artist, title and album set to empty strings.
		if (track != null)
		{
			activity.dialogArtist = track.artist;
			activity.dialogTrackTitle = track.title;
			activity.dialogAlbum = track.album;
		}
		else
		{
			activity.dialogArtist = "";
			activity.dialogTrackTitle = "";
			activity.dialogAlbum = "";
		}
		activity.dialogComment = "";
		activity.dialogItemDescription = item.description;
		Audio249457.access$4900(activity);
		activity.trackInfoLoaded = true;
		Audio249457.access$5300(activity);
		activity.showDialog(2);
	}
}
