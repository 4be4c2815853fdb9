/*
 * Runnable that closes the busy dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249491$19 implements Runnable {
    final Audio249491 audio;

    Audio249491$19(Audio249491 audio) {
    	super();
        this.audio = audio;
    }

        @Override
        public final void run() {
                audio.removeDialog(3);   // Busy dialog.
                // The activity serves as the Context for the toast.
                final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
                toast.show();
        }
}
