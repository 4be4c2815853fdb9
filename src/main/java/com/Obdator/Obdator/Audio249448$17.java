/*
 * Track-info listener for one AudioItem that rebuilds its Audio249448's track-info fields and
 * displays them. It removes dialog 3, resets and refills the fields, marks track info as showing,
 * refreshes the view and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249448$17 implements TrackInfoListener {
    final Audio249448 outer;
    final AudioItem audioItem;

    Audio249448$17(final Audio249448 audio, final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio249448.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null result leaves artist, album and year empty. The title and description always come
        // from the item, and the Shoutcast field is always cleared.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        Audio249448.populateTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        Audio249448.updateTrackInfoView(this.outer);
        this.outer.showDialog(2);
    }
}
