/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched; unlike the
 * other track info callbacks, it does not end the lookup.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio100950 activity;

    ShowTrackInfoErrorRunnable(Audio100950 audio100950) {
        this.activity = audio100950;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
