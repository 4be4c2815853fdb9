/*
 * Shows dialog 2 with only the item's title and description. It clears artist, album, year and
 * shoutcast to empty strings, following the same steps that Audio249440$17 takes for a null
 * TrackInfo.
 */
package com.Obdator.Obdator;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio249440$18 implements Runnable
{
	final /* synthetic */ Audio249440 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio249440$18(final Audio249440 activity, final AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run()
	{	
		this.this$0.removeDialog(3);
		Audio249440.clearTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		Audio249440.updateTrackInfoDisplay(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio249440.stopRefreshAnimation(this.this$0);
		this.this$0.showDialog(2);
	}
}
