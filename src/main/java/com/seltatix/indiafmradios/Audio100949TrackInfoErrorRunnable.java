/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the track
 * info fields untouched.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100949TrackInfoErrorRunnable implements Runnable
{
    final Audio100949 activity;

    Audio100949TrackInfoErrorRunnable(Audio100949 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
