/*
 * Track info callback for one AudioItem that removes dialog 3 and calls access$5100. It then fills
 * the activity's trackInfo fields from the item and the returned TrackInfo, calls access$4900,
 * sets showingTrackInfo, calls access$5300 and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249431$17 implements TrackInfoListener {
   final Audio249431 this$0;
   final AudioItem val$item;

   Audio249431$17(final Audio249431 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onTrackInfoReady(final TrackInfo trackInfoOut) {
      this.this$0.removeDialog(3);
      Audio249431.access$5100(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null TrackInfo leaves artist, album and year as empty strings rather than null;
      // trackInfoShoutcast is cleared in both cases.
      if (trackInfoOut != null) {
         this.this$0.trackInfoArtist = trackInfoOut.artist;
         this.this$0.trackInfoAlbum = trackInfoOut.album;
         this.this$0.trackInfoYear = trackInfoOut.year;
      }
      else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio249431.access$4900(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio249431.access$5300(this.this$0);
      this.this$0.showDialog(2);
   }
}
