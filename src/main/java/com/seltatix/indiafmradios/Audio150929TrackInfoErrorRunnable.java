/*
 * Runnable for a failed track-info lookup on Audio150929: it closes dialog 3 and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio150929TrackInfoErrorRunnable 
  implements Runnable
{
  final Audio150929 activity;

  Audio150929TrackInfoErrorRunnable(Audio150929 audioactivity)
  {
    activity = audioactivity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first so the message is not hidden
    // behind it.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
