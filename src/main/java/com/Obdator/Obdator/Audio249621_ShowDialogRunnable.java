package com.Obdator.Obdator;

/**
 * Runnable calls Activity.showDialog() to create and show a dialog.  Only call on UI thread.
 */
final class Audio249621_ShowDialogRunnable implements Runnable {
	private final Audio249621 owner;
	private final AudioItem item;
	
	Audio249621_ShowDialogRunnable(Audio249621 audio, AudioItem aItem) {
		owner = audio;
		item = aItem;
	}
	
	@Override
	public final void run() {
		// Used when no TrackInfo is available. Only title and description come from the item, and
		// the rest are blanked.
		owner.removeDialog(3); // dismiss the progress dialog
		owner.setTrackInfoPermissions();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoCommittable();
		owner.showingTrackInfo = true;
		owner.setRingtoneAzanPermissions();
		owner.showDialog(2); // create if necessary, display
	}
}
