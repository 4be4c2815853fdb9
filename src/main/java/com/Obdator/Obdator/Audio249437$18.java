/*
 * Runnable that fills the owner's info fields with only the item's title and description, leaving
 * artist, album, year and shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249437$18 implements Runnable {
		final AudioItem item;
		final Audio249437 owner;
		
		Audio249437$18(Audio249437 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearInfoDialog();
			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
			owner.infoShoutcast = "";
			owner.infoDescription = item.description;
			owner.sizeWebView();
			owner.showingTrackInfo = true;
			owner.clearInfoWebView();
			owner.showDialog(2);
		}
}
