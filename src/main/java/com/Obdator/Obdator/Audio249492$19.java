/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249492$19 implements Runnable {
    final Audio249492 owner;

    Audio249492$19(final Audio249492 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
