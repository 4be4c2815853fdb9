/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast
 * (duration 1).
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249415$19 implements Runnable {
   final Audio249415 this$0;

   Audio249415$19(final Audio249415 this$0) {
      this.this$0 = this$0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
