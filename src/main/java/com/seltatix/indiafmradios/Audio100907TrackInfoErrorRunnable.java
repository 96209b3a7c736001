/*
 * Closes dialog 3 and then shows the unable_to_get_track_info string as a long toast, leaving
 * every trackInfo field and dialog 2 untouched.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100907TrackInfoErrorRunnable implements Runnable
{
    final Audio100907 activity;

    Audio100907TrackInfoErrorRunnable(Audio100907 audioitemplayer)
    {
        activity = audioitemplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
