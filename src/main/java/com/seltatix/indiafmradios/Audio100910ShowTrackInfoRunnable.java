package com.seltatix.indiafmradios;

final class Audio100910ShowTrackInfoRunnable implements Runnable
{
    final Audio100910 this$0;
    final AudioItem val$item;

    Audio100910ShowTrackInfoRunnable(Audio100910 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same result as the null-metadata path of the track info listener: only title and
        // description are kept.
        this.this$0.removeDialog(3);
        Audio100910.endTrackInfoLookup(this.this$0);
        Audio100910.beforeShowingTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio100910.resetTrackInfoScroll(this.this$0);
        // Set before showDialog, as in the listener.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
