/*
 * Error path for a track info lookup on Audio100919. It closes dialog 3 and shows a long toast
 * that the track info could not be obtained.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100919TrackInfoErrorRunnable implements Runnable
{
    final Audio100919 audio;

    Audio100919TrackInfoErrorRunnable(Audio100919 audio) {
        this.audio = audio;
    } // end Audio100919TrackInfoErrorRunnable()

    @Override
    public final void run() {
        // Dialog 3 is dismissed and a toast is shown instead of the track info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, com.seltatix.indiafmradios.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // end run()
}
