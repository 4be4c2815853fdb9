package com.Obdator.Obdator;

/**
 * Fills the owner's track info fields for one item and shows dialog 2.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	/**
	 * Outer this ref
	 */
	final Audio249573 owner;
	
	/**
	 * Reference to item that we are loading info from
	 */
	final AudioItem item;
	
	TrackInfoLoadListener(Audio249573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		// Cleared first so no value from an earlier item survives.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			// evidently there was no track info. Make the fields blank.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always blank here. Title and description come from the item, not
		// from info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Fields and views are set before the refresh and showDialog, so the dialog opens with the
		// new values.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}
