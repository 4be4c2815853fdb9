/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249486$19 implements Runnable {
    final Audio249486 outer;

    Audio249486$19(Audio249486 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
