/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249488$19 implements Runnable {
    final Audio249488 this$0;

    Audio249488$19(Audio249488 audio249488) {
        this.this$0 = audio249488;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
