/*
 * Handles a track-info result for one AudioItem. It removes dialog 3, stops the info poll, fills
 * the outer trackInfo fields, rebuilds the text, loads album art and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249486$17 implements InfoCallback {
    final Audio249486 outer;
    final AudioItem item;

    Audio249486$17(Audio249486 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoPoll();
        this.outer.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year; the title and description come from the item
        // in both cases.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.rebuildTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.loadAlbumArt();
        this.outer.showDialog(2);
    }
}
