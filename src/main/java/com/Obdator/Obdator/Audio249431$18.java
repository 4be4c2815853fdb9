/*
 * Runnable for one AudioItem that takes the same steps as the track info callback with no
 * TrackInfo: title and description come from the item, artist, album, year and Shoutcast fields
 * are set empty, and dialog 2 follows the removal of dialog 3.
 */
package com.Obdator.Obdator;

final class Audio249431$18 implements Runnable {
   final Audio249431 this$0;
   final AudioItem val$item;

   Audio249431$18(final Audio249431 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio249431.access$5100(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio249431.access$4900(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio249431.access$5300(this.this$0);
      this.this$0.showDialog(2);
   }
}
