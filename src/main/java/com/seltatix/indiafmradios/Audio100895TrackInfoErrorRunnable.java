/*
 * Runnable for the failure path of a track info lookup on Audio100895; unlike the success paths it
 * never opens DIALOG_TRACK_INFO and changes none of the track info fields.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

// Closes the wait dialog and reports that the track info could not be fetched
final class Audio100895TrackInfoErrorRunnable
    implements Runnable
{
    final Audio100895 owner;

    Audio100895TrackInfoErrorRunnable(Audio100895 audio)
    {
        owner = audio;
    }

    /**
     * Toast.makeText needs a thread with a Looper, normally the UI thread. owner serves as the
     * toast's Context.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio100895.DIALOG_PROGRESS);
        Toast.makeText(owner,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
