/*
 * Runnable bound to an activity and one AudioItem that, when run, closes dialog 3, ends the lookup
 * and then opens dialog 2 showing only what the item itself holds.
 */
package com.seltatix.indiafmradios;

final class Audioplayer_1590625364_6939e427beShowTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1590625364_6939e427be outer;
    final AudioItem item;

    Audioplayer_1590625364_6939e427beShowTrackInfoRunnable(Audioplayer_1590625364_6939e427be outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same outcome as a null-metadata reply in $17, except beforeShowingTrackInfo runs before the fields are
     * filled rather than after infoReady is set.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1590625364_6939e427be.endTrackInfoLookup(outer);
        Audioplayer_1590625364_6939e427be.beforeShowingTrackInfo(outer);
        // Only the station name and the item's description come from the item; artist, title,
        // album and comment are blanked so that no earlier track's details remain.
        outer.infoStation = item.title;
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoUrl = item.description;
        Audioplayer_1590625364_6939e427be.resetTrackInfoScroll(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
