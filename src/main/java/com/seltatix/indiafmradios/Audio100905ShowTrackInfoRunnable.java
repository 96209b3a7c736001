/*
 * Runnable that ends a track-info lookup for one AudioItem without any metadata, filling the
 * activity's info fields from the item alone. It works on the activity only through its fields,
 * its static helpers and its managed dialogs 3 and 2.
 */
package com.seltatix.indiafmradios;

final class Audio100905ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio100905 activity;

    Audio100905ShowTrackInfoRunnable(Audio100905 audio100905, AudioItem aItem) {
        this.activity = audio100905;
        this.item = aItem;
    }

    @Override
    public final void run() {
        // Gives the same field values as a null-metadata result in the TrackInfoListener: only
        // name and url are kept, the rest are cleared, then dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio100905.endTrackInfoLookup(this.activity);
        // Unlike the metadata listener, beforeShowingTrackInfo runs here before the info fields
        // are written, not after trackInfoReady is set.
        Audio100905.beforeShowingTrackInfo(this.activity);
        this.activity.infoName = this.item.title;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoExtra = "";
        this.activity.infoUrl = this.item.description;
        Audio100905.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
