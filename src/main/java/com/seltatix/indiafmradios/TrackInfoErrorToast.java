/*
 * A Runnable that removes dialog 3 from the Audio100917 activity and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

        final Audio100917 audio;
        
        TrackInfoErrorToast(final Audio100917 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
        }
    }
