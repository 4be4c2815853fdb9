/*
 * Callback that fills the owner's info fields from the track's metadata, or sets artist, album and
 * year to empty strings when trackInfo is null, then removes dialog 3, resizes and clears the web
 * view, and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249437$17 implements InfoCallback {
		final Audio249437 owner;
		final AudioItem item;

		Audio249437$17(Audio249437 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onInfoLoaded(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.clearInfoDialog();
			owner.infoTitle = item.title;
			if (trackInfo != null) {
				owner.infoArtist = trackInfo.artist;
				owner.infoAlbum = trackInfo.album;
				owner.infoYear = trackInfo.year;
			}
			else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear = "";
			}
			owner.infoShoutcast = "";
			owner.infoDescription = item.description;
			owner.sizeWebView();
			owner.showingTrackInfo = true;
			owner.clearInfoWebView();
			owner.showDialog(2);
		}
	}
