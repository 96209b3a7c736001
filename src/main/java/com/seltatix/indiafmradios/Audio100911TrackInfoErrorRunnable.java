package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100911TrackInfoErrorRunnable implements Runnable
{
    final  Audio100911 this$0;

    Audio100911TrackInfoErrorRunnable(final Audio100911 parent)
    {
        this.this$0 = parent;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(Audio100911.DIALOG_PROGRESS);
        // Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
