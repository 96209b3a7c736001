/*
 * Handles a failed lookup on an Audio100952 activity: run() takes down wait dialog 3 and then
 * shows unable_to_get_track_info as a long toast. No track info field is changed.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

// Referenced classes of package com.seltatix.indiafmradios:
//            Audio100952

final class Audio100952TrackInfoErrorRunnable implements Runnable {

    Audio100952TrackInfoErrorRunnable(Audio100952 audio100952) {
        activity = audio100952;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio100952 activity;
}
