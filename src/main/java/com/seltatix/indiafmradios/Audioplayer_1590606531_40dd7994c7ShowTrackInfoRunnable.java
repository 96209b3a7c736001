package com.seltatix.indiafmradios;

final class Audioplayer_1590606531_40dd7994c7ShowTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1590606531_40dd7994c7 outer;
    final AudioItem item;

    /**
     * Same as the metadata listener with no metadata, except access$5500 runs before the fields
     * are assigned rather than after trackReady.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1590606531_40dd7994c7.access$5300(outer);
        Audioplayer_1590606531_40dd7994c7.access$5500(outer);
        outer.streamUrl = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.programName = "";
        outer.imageUrl = item.description;
        Audioplayer_1590606531_40dd7994c7.access$5100(outer);
        outer.trackReady = true;
        outer.showDialog(2);
    }

    Audioplayer_1590606531_40dd7994c7ShowTrackInfoRunnable(Audioplayer_1590606531_40dd7994c7 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }
}
