/*
 * Runnable for the failure path of an Audio100911 track info lookup: it removes the progress
 * dialog, then shows a long toast with unable_to_get_track_info.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100911TrackInfoErrorRunnable implements Runnable
{
    final  Audio100911 activity;

    Audio100911TrackInfoErrorRunnable(final Audio100911 parent)
    {
        this.activity = parent;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audio100911.DIALOG_PROGRESS);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
