package com.seltatix.indiafmradios;

import android.widget.Toast;

        final class Audio100890TrackInfoErrorRunnable implements Runnable {
          final Audio100890 this$0;
          
          Audio100890TrackInfoErrorRunnable(Audio100890 audio) {
            this$0 = audio;
          }
          
          @Override
          public final void run() {
            this$0.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        }
