package com.seltatix.indiafmradios;

final class Audio100910TrackMetadataListener implements TrackInfoListener
{
    final Audio100910 this$0;
    final AudioItem val$item;

    Audio100910TrackMetadataListener(Audio100910 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio100910.endTrackInfoLookup(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null)
        {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else
        {
            // Cleared on null metadata so values from an earlier track do not remain on screen.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared on this path, with or without metadata.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio100910.resetTrackInfoScroll(this.this$0);
        // Set before showDialog so the flag is already true when dialog 2 opens.
        this.this$0.showingTrackInfo = true;
        Audio100910.beforeShowingTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
