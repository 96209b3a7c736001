/*
 * Listener for a StreamInfoTask2 lookup, tied to one player and one item. A result goes to the
 * player's static onTrackInfoResult together with that item. An error may store its text as the
 * player's downloadPath.
 */
package com.seltatix.indiafmradios;

final class Audioplayer_1590606531_40dd7994c7StreamResultListener
    implements StreamInfoTask2.ResultListener
{

    final Audioplayer_1590606531_40dd7994c7 outer;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // The outer instance is passed in because the handler is static.
        Audioplayer_1590606531_40dd7994c7.onTrackInfoResult(outer, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only result codes -3 and -1 keep the reported path
        if(i == -3 || i == -1)
        {
            // The path is stored on the outer instance. Other codes leave the earlier downloadPath
            // in place.
            outer.downloadPath = s;
        }
    }

    Audioplayer_1590606531_40dd7994c7StreamResultListener(Audioplayer_1590606531_40dd7994c7 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }
}
