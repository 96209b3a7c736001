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
        Audio100907.endTrackInfoLookup(this$0);
        this$0.mTrackInfoTitle = val$item.title;
        if(trackmetadata != null)
        {
            this$0.mTrackInfoArtist = trackmetadata.artist;
            this$0.mTrackInfoAlbum = trackmetadata.album;
            this$0.mTrackInfoYear = trackmetadata.year;
        } else
        {
            this$0.mTrackInfoArtist = "";
            this$0.mTrackInfoAlbum = "";
            this$0.mTrackInfoYear = "";
        }
        this$0.mTrackInfoShoutcast = "";
        this$0.mTrackInfoDescription = val$item.description;
        Audio100907.resetTrackInfoScroll(this$0);
        // mShowingTrackInfo is set before dialog 2 is shown.
        this$0.mShowingTrackInfo = true;
        Audio100907.beforeShowingTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
