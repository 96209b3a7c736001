package com.seltatix.indiafmradios;

final class Audio100911TrackMetadataListener implements TrackInfoListener
{
    final  Audio100911 this$0;
    final AudioItem val$item;

    Audio100911TrackMetadataListener(final Audio100911 parent, final AudioItem item)
    {
        this.this$0 = parent;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata info)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.this$0.removeDialog(Audio100911.DIALOG_PROGRESS);
        this.this$0.setFullScreenTrackDisplay();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info leaves artist, album and year as empty strings, never null. Title and
        // description always come from the item.
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.hideVideo();
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.open_current_audio_file();
        this.this$0.showDialog(Audio100911.DIALOG_TRACK_INFO);
    }
}
