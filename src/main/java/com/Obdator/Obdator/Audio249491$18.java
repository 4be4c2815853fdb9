/*
 * Runnable that opens the track-info dialog for one item using only its title and description,
 * following the same steps the track-info listener takes for a null result.
 */
package com.Obdator.Obdator;

final class Audio249491$18 implements Runnable {
        final AudioItem item;
        final Audio249491 audio;

        Audio249491$18(Audio249491 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
    }

    @Override
	public final void run() {
			audio.removeDialog(3);   // Busy dialog.

			audio.resetTrackInfo();
			audio.trackInfoTitle = item.title;
			// Artist, album and year are blanked because this path has no track info to show.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.prepareTrackInfo();
			audio.showingTrackInfo = true;
			audio.showBackgroundThreadTaskMessage();
			audio.showDialog(2);   // Track info dialog.
	}
}
