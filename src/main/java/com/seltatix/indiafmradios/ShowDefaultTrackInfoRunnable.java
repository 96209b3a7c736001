/*
 * Shows the track info dialog using only the audio item's own title and description, with the
 * other fields blanked. It first removes dialog 3 and ends the lookup on the activity, then fills
 * its track info fields and shows dialog 2, setting showingTrackInfo first.
 */
package com.seltatix.indiafmradios;

final class ShowDefaultTrackInfoRunnable implements Runnable {
    final Audio100950 activity;
    final AudioItem item;

    ShowDefaultTrackInfoRunnable(Audio100950 audio100950, AudioItem audioItem) {
        this.activity = audio100950;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio100950.endTrackInfoLookup(this.activity);
        // Here beforeShowingTrackInfo runs before the fields are filled; TrackInfoLoadedListener
        // calls it after.
        Audio100950.beforeShowingTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Blank strings overwrite values left over from an earlier track.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio100950.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
