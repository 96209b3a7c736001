/*
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast with the
 * Audio100899 activity as its context.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100899TrackInfoErrorRunnable implements Runnable {
    final Audio100899 audio;

    Audio100899TrackInfoErrorRunnable(Audio100899 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
