/*
 * Receives a track-info result for one AudioItem and hands it to the owning Audio249621: it
 * dismisses dialog 3, copies the item's title and description and any artist, album and year into
 * the owner's fields, then shows dialog 2.
 */
package com.Obdator.Obdator;

/**
 * TrackInfoListener receives TrackInfo for an item and shows it in the track info dialog.
 */
final class Audio249621_TrackInfoListener implements TrackInfoListener{

	private final Audio249621 owner;
	private final AudioItem item;
	Audio249621_TrackInfoListener(Audio249621 audio, AudioItem aItem) {
		owner = audio;
		item = aItem;
	}
	@Override
	public final void onInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.setTrackInfoPermissions();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year set to empty
		// strings rather than null.
		if( ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoCommittable();
		owner.showingTrackInfo = true;
		
		owner.setRingtoneAzanPermissions();
		owner.showDialog(2); // create if necessary, display
	}
}
