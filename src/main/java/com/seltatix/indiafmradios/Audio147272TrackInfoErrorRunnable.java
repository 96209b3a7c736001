package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio147272TrackInfoErrorRunnable implements Runnable {
    final Audio147272 this$0;

    Audio147272TrackInfoErrorRunnable(Audio147272 audio147272) {
        this.this$0 = audio147272;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
