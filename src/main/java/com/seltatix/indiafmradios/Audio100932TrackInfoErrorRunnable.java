/*
 * Runnable that removes the activity's in-progress dialog and then shows a long toast with the
 * unable_to_get_track_info string; it holds nothing but the activity reference.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

/**
 * Clears dialog 3 and reports that track info could not be fetched.
 */
final class Audio100932TrackInfoErrorRunnable
    implements Runnable
{

    final Audio100932 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio100932.DIALOG_IN_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio100932TrackInfoErrorRunnable(Audio100932 audio100932)
    {
        activity = audio100932;
    }
}
