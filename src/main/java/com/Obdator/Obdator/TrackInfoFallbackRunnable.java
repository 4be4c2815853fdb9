/*
 * Shows track info for an item using only its own title and description, blanking the artist,
 * album, year and Shoutcast fields, then swaps dialog 3 for dialog 2.
 */
package com.Obdator.Obdator;

final class TrackInfoFallbackRunnable implements Runnable {
	
	/**
	 * Outer this ref
	 */
	final Audio249573 owner;
	
	/**
	 * Reference to item receiving fallback treatment
	 */
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio249573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Blank strings rather than null, the same values TrackInfoLoadListener sets when no info
		// arrives.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}

}
