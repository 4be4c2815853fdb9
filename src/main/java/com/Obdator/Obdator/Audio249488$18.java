/*
 * Shows track info for an item when there is no lookup result: it takes the same steps as the
 * TrackInfo listener's null case, so only the title and description come from the item and the
 * other fields become empty strings before dialog 2 opens.
 */
package com.Obdator.Obdator;

final class Audio249488$18 implements Runnable {
    final Audio249488 this$0;
    final AudioItem val$a;

    Audio249488$18(Audio249488 audio249488, AudioItem audioItem) {
        this.this$0 = audio249488;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio249488.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio249488.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio249488.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
