/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast with the
 * Audio100955 activity as its context.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100955TrackInfoFailureRunnable implements Runnable {
    final Audio100955 outer;

    Audio100955TrackInfoFailureRunnable(Audio100955 audio100955) {
        outer = audio100955;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
