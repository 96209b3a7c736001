package com.seltatix.indiafmradios;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio100907 this$0;
    final AudioItem val$item;

    TrackInfoFallbackRunnable(Audio100907 audioitemplayer, AudioItem audioitem)
    {
        this$0 = audioitemplayer;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio100907.endTrackInfoLookup(this$0);
        Audio100907.beforeShowingTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio100907.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
