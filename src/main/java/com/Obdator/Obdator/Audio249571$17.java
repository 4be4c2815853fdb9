package com.Obdator.Obdator;

final class Audio249571$17 implements InfoCallback {
	final Audio249571 owner;
	final AudioItem item;

	Audio249571$17(Audio249571 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(TrackInfo info) {
		// Dismiss the waiting dialog
		owner.removeDialog(3);
		// Reset first so fields from the previously shown track do not carry over.
		owner.resetTrackInfo();
		// Set title from item
		owner.trackInfoTitle = item.title;
		// Set artist / album / year from info
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// No info - set the album / artist / year to empty
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Neither item nor info supplies this field, so it is always cleared.
		owner.trackInfoShoutcast = "";
		// Set description from item
		owner.trackInfoDescription = item.description;
		// Update the views
		owner.updateTrackInfoViews();
		// Set a flag to indicate we're showing track info
		owner.showingTrackInfo = true;
		// Called after showingTrackInfo is set, as on the no-info path.
		owner.prepareTrackInfoUpdate();
		// Show the track info dialog
		owner.showDialog(2);
	}
};
