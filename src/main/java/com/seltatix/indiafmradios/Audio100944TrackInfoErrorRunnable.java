/*
 * Error runnable for Audio100944 that ends a failed track info lookup with a long toast holding
 * the unable-to-get-track-info string.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100944TrackInfoErrorRunnable implements Runnable {
    final Audio100944 audio;

    Audio100944TrackInfoErrorRunnable(Audio100944 audio100944) {
        super();
        audio = audio100944;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast. The info fields and infoReady stay unchanged.
        audio.removeDialog(3);
        // The activity is the toast's context.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
