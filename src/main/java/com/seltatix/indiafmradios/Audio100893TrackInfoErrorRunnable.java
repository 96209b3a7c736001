/*
 * Posted when a track info lookup fails: it closes progress dialog 3 and shows a long toast,
 * leaving dialog 2 closed.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100893TrackInfoErrorRunnable
implements Runnable {
    final Audio100893 audio;

    Audio100893TrackInfoErrorRunnable(Audio100893 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
