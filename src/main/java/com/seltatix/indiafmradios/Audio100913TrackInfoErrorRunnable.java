/*
 * Runnable for a failed Audio100913 track info request: it removes dialog 3 and then shows a long
 * unable_to_get_track_info toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100913TrackInfoErrorRunnable
  implements Runnable
{
  final Audio100913 activity;

  Audio100913TrackInfoErrorRunnable(Audio100913 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dismisses dialog 3.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
