package com.Obdator.Obdator;

/**
 * Used when no track info can be fetched. The dialog shows only the item's title and description.
 */
final class Audio249571$18 implements Runnable {
	final Audio249571 owner;
	final AudioItem item;

	Audio249571$18(Audio249571 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the waiting dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Set title from item
		owner.trackInfoTitle = item.title;
		// No info - set all fields except title and description to empty
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// Set description from item
		owner.trackInfoDescription = item.description;
		// Update the views
		owner.updateTrackInfoViews();
		// Set a flag to indicate we're showing track info
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoUpdate();
		// Show the track info dialog
		owner.showDialog(2);
	}
};
