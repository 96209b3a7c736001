/*
 * Runnable that closes dialog 3 on the outer player and shows a long toast saying the track info
 * could not be fetched.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audioplayer_1590606531_40dd7994c7TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1590606531_40dd7994c7 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The outer player serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1590606531_40dd7994c7TrackInfoErrorRunnable(Audioplayer_1590606531_40dd7994c7 outer1)
    {
        outer = outer1;
    }
}
