package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio144570TrackInfoErrorRunnable implements Runnable {
    final Audio144570 this$0;

    Audio144570TrackInfoErrorRunnable(Audio144570 audio144570) {
        this.this$0 = audio144570;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
