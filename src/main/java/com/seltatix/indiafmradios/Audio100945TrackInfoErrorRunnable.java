/*
 * Reports a failed track info lookup on an Audio100945 activity: run() closes the wait dialog 3
 * and shows the unable_to_get_track_info message as a long toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100945TrackInfoErrorRunnable
    implements Runnable
{

    Audio100945TrackInfoErrorRunnable(Audio100945 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The track info fields are left as they were; only the progress dialog is removed and the
        // toast is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio100945 owner;
}
