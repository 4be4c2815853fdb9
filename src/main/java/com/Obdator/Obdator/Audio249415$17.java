/*
 * Track info callback for one AudioItem that removes dialog 3 and calls access$5100. It then fills
 * the activity's info fields from the item and the returned TrackInfo, calls access$4900, sets
 * showingTrackInfo, calls access$5300 and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249415$17 implements TrackInfoListener {
   final Audio249415 this$0;
   final AudioItem val$item;

   Audio249415$17(final Audio249415 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onTrackInfoReady(final TrackInfo trackInfoOut) {
      this.this$0.removeDialog(3);
      Audio249415.access$5100(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      // A null TrackInfo leaves artist, album and year as empty strings rather than null; the
      // Shoutcast field is cleared in both cases.
      if (trackInfoOut != null) {
         this.this$0.infoArtist = trackInfoOut.artist;
         this.this$0.infoAlbum = trackInfoOut.album;
         this.this$0.infoYear = trackInfoOut.year;
      }
      else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }
      this.this$0.infoShoutcast = "";
      this.this$0.infoDescription = this.val$item.description;
      Audio249415.access$4900(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio249415.access$5300(this.this$0);
      this.this$0.showDialog(2);
   }
}
