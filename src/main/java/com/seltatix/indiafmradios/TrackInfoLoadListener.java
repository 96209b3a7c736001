package com.seltatix.indiafmradios;

final class TrackInfoLoadListener implements TrackInfoListener
{
    final Audio100907 this$0;
    final AudioItem val$item;

    TrackInfoLoadListener(Audio100907 audioitemplayer, AudioItem audioitem)
    {
        this$0 = audioitemplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        Audio100907.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio100907.access$5100(this$0);
        // showingTrackInfo is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio100907.access$5500(this$0);
        this$0.showDialog(2);
    }
}
