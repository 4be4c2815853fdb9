/*
 * Fills the activity's track-info fields for one AudioItem from a received TrackInfo, then shows
 * dialog 2. Title and description come from the item; artist, album and year come from trackInfo,
 * or become empty strings when it is null.
 */
package com.Obdator.Obdator;

/**
 * Fills the track info fields of the activity from the received
 * track info and shows the track info dialog.
 */
final class Audio249440$17 implements TrackInfoListener
{
	final /* synthetic */ Audio249440 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio249440$17(final Audio249440 activity, final AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Audio249440.clearTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		// Called only after every field is set, so the display never shows a mix of old and new
		// values.
		Audio249440.updateTrackInfoDisplay(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio249440.stopRefreshAnimation(this.this$0);
		this.this$0.showDialog(2);
	}
}
