/*
 * Fills the owner's info fields from the retrieved track info, or blanks artist, album and year
 * when it is null. It then closes dialog 3, stops fetching, and shows dialog 2 with a rebuilt
 * message.
 */
package com.Obdator.Obdator;

/**
 * Called when the track info (artist, album, year) has been retrieved.
 */
final class Audio249458$17 implements InfoCallback {

	final Audio249458 owner;
	final AudioItem item;


	Audio249458$17(Audio249458 owner, AudioItem item) {
		this.owner =owner;
		this.item =item;
	}



	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopFetchingTrackInfo();
		owner.infoTitle =item.title;

		if (info !=null) {
			owner.infoArtist =info.artist;
			owner.infoAlbum =info.album;
			owner.infoYear =info.year;
		} else {
			owner.infoArtist ="";
			owner.infoAlbum ="";
			owner.infoYear ="";
		}

		// The shoutcast field is always blank on this path.
		owner.infoShoutcast ="";
		owner.infoDescription =item.description;
		owner.callPresetMethods();
		owner.showingTrackInfo =true;
		owner.setDialogMessage();
		owner.showDialog(2);
	}


}
