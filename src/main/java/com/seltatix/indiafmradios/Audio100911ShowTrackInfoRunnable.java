package com.seltatix.indiafmradios;

final class Audio100911ShowTrackInfoRunnable implements Runnable
{
    final  Audio100911 this$0;

    final AudioItem val$item;

    Audio100911ShowTrackInfoRunnable(final Audio100911 parent, final AudioItem item)
    {
        this.this$0 = parent;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        // The same fields as Audio100911TrackMetadataListener are filled, but from the item alone. Artist, album,
        // year and Shoutcast are always empty here.
        this.this$0.removeDialog(Audio100911.DIALOG_PROGRESS);
        this.this$0.setFullScreenTrackDisplay();
        this.this$0.open_current_audio_file();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.hideVideo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(Audio100911.DIALOG_TRACK_INFO);
    }
}
