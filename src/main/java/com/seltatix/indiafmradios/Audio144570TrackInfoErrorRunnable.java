/*
 * Reports a failed track-info lookup on an Audio144570 activity by removing dialog 3 and then
 * showing a long unable-to-get-track-info toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio144570TrackInfoErrorRunnable implements Runnable {
    final Audio144570 activity;

    Audio144570TrackInfoErrorRunnable(Audio144570 audio144570) {
        this.activity = audio144570;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
