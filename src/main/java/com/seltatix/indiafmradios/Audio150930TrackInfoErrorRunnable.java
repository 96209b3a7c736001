/*
 * Runnable run when the track-info lookup fails on Audio150930: it removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio150930TrackInfoErrorRunnable implements Runnable {

    final Audio150930 audio;

    Audio150930TrackInfoErrorRunnable(final Audio150930 activity) {
        super();
        audio = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so the toast is not shown behind it.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
