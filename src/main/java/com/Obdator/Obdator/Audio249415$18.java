/*
 * Runnable for one AudioItem that takes the same steps as the track info callback but has no
 * TrackInfo: title and description come from the item, artist, album, year and Shoutcast are set
 * empty, and dialog 2 follows the removal of dialog 3.
 */
package com.Obdator.Obdator;

final class Audio249415$18 implements Runnable {
   final Audio249415 this$0;
   final AudioItem val$item;

   Audio249415$18(final Audio249415 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio249415.access$5100(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoShoutcast = "";
      this.this$0.infoDescription = this.val$item.description;
      Audio249415.access$4900(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio249415.access$5300(this.this$0);
      this.this$0.showDialog(2);
   }
}
