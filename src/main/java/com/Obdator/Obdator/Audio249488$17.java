/*
 * Handles a track-info lookup for one AudioItem: removes dialog 3, copies the item's title and
 * description and the lookup's artist, album and year into the owning Audio249488, marks track
 * info as showing, then opens dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249488$17 implements TrackInfoListener {
    final Audio249488 this$0;
    final AudioItem val$a;

    Audio249488$17(Audio249488 audio249488, AudioItem audioItem) {
        this.this$0 = audio249488;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio249488.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        // With no TrackInfo, artist, album and year become empty strings rather than null; the
        // shoutcast field is cleared in both cases.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio249488.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio249488.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
