/*
 * When run, removes dialog 3 from the Audio100915 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    private final Audio100915 audio;
    
    TrackInfoFailedRunnable(Audio100915 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.
            removeDialog(3);
        Toast.
            makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
            show();
    }
    
}
