/*
 * Removes dialog 3 and tells the user in a toast that track info could not be obtained.
 */
package com.Obdator.Obdator;

import android.widget.Toast;

final class Audio249489$19
  implements Runnable
{
  final Audio249489 activity;

  Audio249489$19(Audio249489 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
