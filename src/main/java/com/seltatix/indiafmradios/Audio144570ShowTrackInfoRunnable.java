package com.seltatix.indiafmradios;

/**
 * Shows dialog 2 for the item using only its own title and description, with every other field
 * blank.
 */
final class Audio144570ShowTrackInfoRunnable implements Runnable {
    final Audio144570 this$0;
    final AudioItem val$item;

    Audio144570ShowTrackInfoRunnable(Audio144570 audio144570, AudioItem audioItem) {
        this.this$0 = audio144570;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
