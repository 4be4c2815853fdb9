/*
 * Shows track info built from the item alone. It removes dialog 3, stops the info poll, and blanks
 * the artist, album, year and Shoutcast fields. It then rebuilds the text from title and
 * description, loads album art and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249486$18 implements Runnable {
    final Audio249486 outer;
    final AudioItem item;

    Audio249486$18(Audio249486 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoPoll();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.rebuildTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.loadAlbumArt();
        this.outer.showDialog(2);
    }
}
