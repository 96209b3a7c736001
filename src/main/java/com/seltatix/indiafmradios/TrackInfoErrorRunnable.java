/*
 * Removes dialog 3 from the activity, then shows a long toast with the unable_to_get_track_info
 * string, reporting a failed track-info lookup.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio100889 activity;
    
    TrackInfoErrorRunnable(Audio100889 audio100889) {
        activity = audio100889;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
