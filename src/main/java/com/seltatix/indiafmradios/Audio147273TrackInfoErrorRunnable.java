/*
 * Runnable for a failed track-info lookup on Audio147273: it removes dialog 3 and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio147273TrackInfoErrorRunnable implements Runnable {
    final Audio147273 activity;

    Audio147273TrackInfoErrorRunnable(Audio147273 activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
