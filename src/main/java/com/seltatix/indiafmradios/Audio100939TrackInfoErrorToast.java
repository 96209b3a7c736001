/*
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast with the
 * Audio100939 activity as its context.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100939TrackInfoErrorToast implements Runnable {

    final Audio100939 audio;

    Audio100939TrackInfoErrorToast(Audio100939 audio100939) {
        audio = audio100939;
    }

    @Override
	public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
