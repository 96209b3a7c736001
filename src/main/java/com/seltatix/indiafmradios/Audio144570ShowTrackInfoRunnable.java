/*
 * A Runnable that swaps dialog 3 for dialog 2 on the given Audio144570 activity. It calls the
 * activity's own clear, prepare and apply steps in a fixed order and writes the six track-info
 * fields between them. All fields are therefore set before applyTrackInfoFields and showDialog(2)
 * run.
 */
package com.seltatix.indiafmradios;

/**
 * Shows dialog 2 for the item using only its own title and description, with every other field
 * blank.
 */
final class Audio144570ShowTrackInfoRunnable implements Runnable {
    final Audio144570 activity;
    final AudioItem item;

    Audio144570ShowTrackInfoRunnable(Audio144570 audio144570, AudioItem audioItem) {
        this.activity = audio144570;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
