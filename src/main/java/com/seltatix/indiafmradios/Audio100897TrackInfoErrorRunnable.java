/*
 * Posted when Audio100897's track info lookup fails: it closes progress dialog 3 and shows a long
 * toast instead of the info dialog.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100897TrackInfoErrorRunnable implements Runnable {
    final Audio100897 owner;

    Audio100897TrackInfoErrorRunnable(Audio100897 audio1004) {
        owner = audio1004;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
