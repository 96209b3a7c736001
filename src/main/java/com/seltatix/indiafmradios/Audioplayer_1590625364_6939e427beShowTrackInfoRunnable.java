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
     * Same outcome as a null-metadata reply in $17, except access$5500 runs before the fields are
     * filled rather than after infoReady is set.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1590625364_6939e427be.access$5300(outer);
        Audioplayer_1590625364_6939e427be.access$5500(outer);
        outer.infoStation = item.title;
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoUrl = item.description;
        Audioplayer_1590625364_6939e427be.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
