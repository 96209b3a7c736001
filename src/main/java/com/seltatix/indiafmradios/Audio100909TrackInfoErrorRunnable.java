/*
 * Runnable for a failed track lookup on Audio100909: it closes the progress dialog and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100909TrackInfoErrorRunnable implements Runnable
{
    final Audio100909 audio;

    Audio100909TrackInfoErrorRunnable(Audio100909 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 first, as the success paths do, then reports the failure with a toast.
        audio.removeDialog(Audio100909.DIALOG_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
