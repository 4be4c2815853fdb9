/*
 * Download listener tied to one AudioItem of an Audio249431 activity: loaded metadata goes with
 * that item to access$3100, and error codes -3 and -1 store the html in lastBadHtml while other
 * codes are ignored.
 */
package com.Obdator.Obdator;

final class Audio249431$16 implements ShoutcastDownloader.DownloadListener {
   final Audio249431 this$0;
   final AudioItem val$item;

   Audio249431$16(final Audio249431 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onTrackLoaded(final ShoutcastMetadata metadata) {
      Audio249431.access$3100(this.this$0, this.val$item, metadata);
   }

   @Override
   public final void onErrorMessage(final String html, final int errorCode) {
      switch (errorCode) {
         case -3:
         case -1: {
            this.this$0.lastBadHtml = html;
            break;
         }
      }
   }
}
