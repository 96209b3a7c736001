package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100892TrackInfoErrorRunnable implements Runnable {
    final Audio100892 outer;


    Audio100892TrackInfoErrorRunnable(final Audio100892 audio100892) {
        outer = audio100892;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
