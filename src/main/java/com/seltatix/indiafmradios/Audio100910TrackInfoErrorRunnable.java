/*
 * Runnable for a failed track info lookup on Audio100910: it closes dialog 3 and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100910TrackInfoErrorRunnable implements Runnable
{
    final Audio100910 activity;

    Audio100910TrackInfoErrorRunnable(Audio100910 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed first, as on the success paths.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
