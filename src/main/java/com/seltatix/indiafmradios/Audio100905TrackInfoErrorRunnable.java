/*
 * Runnable that reports a failed track-info lookup on Audio100905. Because it touches dialogs and
 * a Toast, it has to run on a thread that can show UI, such as the main thread.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100905TrackInfoErrorRunnable implements Runnable {
    final Audio100905 activity;

    Audio100905TrackInfoErrorRunnable(Audio100905 playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. The info fields and trackInfoReady are left
        // untouched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
