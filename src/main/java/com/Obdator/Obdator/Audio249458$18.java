/*
 * Shows dialog 2 with only the item's title and description: it blanks artist, album, year and
 * shoutcast, closes dialog 3 and stops the track-info fetch first.
 */
package com.Obdator.Obdator;

/**
 * Runnable used to show the info dialog without track info.
 */
final class Audio249458$18 implements Runnable {

	final Audio249458 owner;
	final AudioItem item;


	Audio249458$18(Audio249458 owner, AudioItem item) {
		this.owner =owner;
		this.item =item;
	}



	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopFetchingTrackInfo();
		owner.infoTitle =item.title;
		owner.infoArtist ="";
		owner.infoAlbum ="";
		owner.infoYear ="";
		owner.infoShoutcast ="";
		owner.infoDescription =item.description;
		owner.callPresetMethods();
		owner.showingTrackInfo =true;
		owner.setDialogMessage();
		owner.showDialog(2);
	}


}
