/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long Toast.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249490$19
    implements Runnable
{
    final Audio249490 outer;

    Audio249490$19(Audio249490 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, com.Obdator.Obdator.R.string.unable_to_get_track_info, 1).show();
    }
}
