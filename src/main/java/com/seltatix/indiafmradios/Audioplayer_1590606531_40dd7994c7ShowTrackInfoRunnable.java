/*
 * Runnable that closes dialog 3, ends the track-info lookup on the outer player, then fills its
 * track fields from one item with artist, album, genre and program name left empty. It then resets
 * the scroll, marks the track ready and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audioplayer_1590606531_40dd7994c7ShowTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1590606531_40dd7994c7 outer;
    final AudioItem item;

    /**
     * Same as the metadata listener with no metadata, except beforeShowingTrackInfo runs before the fields
     * are assigned rather than after trackReady.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1590606531_40dd7994c7.endTrackInfoLookup(outer);
        Audioplayer_1590606531_40dd7994c7.beforeShowingTrackInfo(outer);
        outer.streamUrl = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.programName = "";
        outer.imageUrl = item.description;
        Audioplayer_1590606531_40dd7994c7.resetTrackInfoScroll(outer);
        // trackReady is set only after every field and the scroll reset are in place, just before
        // dialog 2 opens.
        outer.trackReady = true;
        outer.showDialog(2);
    }

    Audioplayer_1590606531_40dd7994c7ShowTrackInfoRunnable(Audioplayer_1590606531_40dd7994c7 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }
}
