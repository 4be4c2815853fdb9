/*
 * Runnable that shows track info for one AudioItem using only its title and description, with
 * artist, album, year and Shoutcast left empty. It follows the same sequence as Audio249448$17
 * given a null result: remove dialog 3, reset, fill, update the view, show dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249448$18 implements Runnable {
    final Audio249448 outer;
    final AudioItem audioItem;

    Audio249448$18(final Audio249448 audio, final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio249448.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        Audio249448.populateTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        Audio249448.updateTrackInfoView(this.outer);
        this.outer.showDialog(2);
    }
}
