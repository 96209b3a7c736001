/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched;
 * unlike the other track-info paths shown, it does not call endTrackInfoLookup.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audioplayer_1590625364_6939e427beTrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1590625364_6939e427be outer;

    Audioplayer_1590625364_6939e427beTrackInfoErrorRunnable(Audioplayer_1590625364_6939e427be outer)
    {
        this.outer = outer;
    }

    /**
     * The info fields and infoReady are left untouched, so dialog 2 is not shown on this path.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
