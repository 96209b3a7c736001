package com.seltatix.indiafmradios;

final class Audio147272ShowTrackInfoRunnable implements Runnable {
    final Audio147272 this$0;
    final AudioItem val$item;

    Audio147272ShowTrackInfoRunnable(Audio147272 audio147272, AudioItem audioItem) {
        this.this$0 = audio147272;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: the same fields are set, with every track
        // field blank.
        this.this$0.removeDialog(3);
        Audio147272.resetTrackInfo(this.this$0);
        Audio147272.clearPlayback(this.this$0);
        this.this$0.itemTitle = this.val$item.title;
        this.this$0.trackName = "";
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackExtra = "";
        this.this$0.itemUrl = this.val$item.description;
        Audio147272.updateTrackInfoView(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
