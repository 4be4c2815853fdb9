/*
 * Track-info callback for one audio item that closes the busy dialog, fills the activity's
 * track-info fields from the item and the result, and opens the track-info dialog.
 */
package com.Obdator.Obdator;

final class Audio249491$17 implements TrackInfoListener {
        final AudioItem item;
        final Audio249491 audio;

        Audio249491$17(Audio249491 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo ti) {
			audio.removeDialog(3);   // Busy dialog.

			audio.resetTrackInfo();
			audio.trackInfoTitle = item.title;
			if (ti != null) {
				audio.trackInfoArtist= ti.artist;
				audio.trackInfoAlbum = ti.album;
				audio.trackInfoYear  = ti.year;
			} else {
				// A null result leaves artist, album and year as empty strings, so the dialog
				// still opens with the item's own title and description.
				audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// All fields are set before prepareTrackInfo and showDialog are called.
			audio.prepareTrackInfo();
			audio.showingTrackInfo = true;
			audio.showBackgroundThreadTaskMessage();
			audio.showDialog(2);   // Track info dialog.
		}
	}
