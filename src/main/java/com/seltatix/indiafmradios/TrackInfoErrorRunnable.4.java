package com.seltatix.indiafmradios;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio100907 this$0;

    TrackInfoErrorRunnable(Audio100907 audioitemplayer)
    {
        this$0 = audioitemplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
