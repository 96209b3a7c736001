/*
 * Runnable that removes dialog 3 of an Audio100892 activity and shows a long toast saying track
 * info could not be got.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
