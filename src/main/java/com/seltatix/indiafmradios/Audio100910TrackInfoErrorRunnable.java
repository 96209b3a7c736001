package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100910TrackInfoErrorRunnable implements Runnable
{
    final Audio100910 this$0;

    Audio100910TrackInfoErrorRunnable(Audio100910 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed first, as on the success paths.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
