/*
 * Runnable that closes dialog 3 on an Audio100890 activity and reports in a long toast that track
 * info could not be got.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

        final class Audio100890TrackInfoErrorRunnable implements Runnable {
          final Audio100890 activity;
          
          Audio100890TrackInfoErrorRunnable(Audio100890 audio) {
            activity = audio;
          }
          
          @Override
          public final void run() {
            activity.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        }
