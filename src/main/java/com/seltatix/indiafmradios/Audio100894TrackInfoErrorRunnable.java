/*
 * Posted when Audio100894's track info lookup fails; the owner serves as the toast's Context, and
 * the unable_to_get_track_info text stays up for Toast.LENGTH_LONG.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

    final class Audio100894TrackInfoErrorRunnable implements Runnable {

        final Audio100894 audio;

        Audio100894TrackInfoErrorRunnable(Audio100894 player) {
            audio = player;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed and a toast shown; dialog 2 is not opened.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
