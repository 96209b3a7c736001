/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio147272TrackInfoErrorRunnable implements Runnable {
    final Audio147272 activity;

    Audio147272TrackInfoErrorRunnable(Audio147272 audio147272) {
        this.activity = audio147272;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
