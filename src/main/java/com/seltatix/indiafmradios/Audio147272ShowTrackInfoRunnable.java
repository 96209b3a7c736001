/*
 * Runnable that swaps dialog 3 for dialog 2 for one AudioItem when no track info can be shown. It
 * first resets the track info and clears playback through Audio147272's static helpers. It then
 * fills the activity's fields from the item's title and description, refreshes the view and marks
 * the info ready.
 */
package com.seltatix.indiafmradios;

final class Audio147272ShowTrackInfoRunnable implements Runnable {
    final Audio147272 activity;
    final AudioItem item;

    Audio147272ShowTrackInfoRunnable(Audio147272 audio147272, AudioItem audioItem) {
        this.activity = audio147272;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: the same fields are set, with every track
        // field blank.
        this.activity.removeDialog(3);
        Audio147272.resetTrackInfo(this.activity);
        Audio147272.clearPlayback(this.activity);
        this.activity.itemTitle = this.item.title;
        this.activity.trackName = "";
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackExtra = "";
        // itemUrl takes the item's description, not its uri.
        this.activity.itemUrl = this.item.description;
        Audio147272.updateTrackInfoView(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
