/*
 * Runnable that removes dialog 3 of its Audio249448 and shows a long toast saying track info could
 * not be obtained.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249448$19 implements Runnable {
    final Audio249448 outer;

    Audio249448$19(final Audio249448 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
