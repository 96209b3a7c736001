/*
 * Runnable posted to Audio100897 when metadata cannot be read for an item; it closes progress
 * dialog 3 and opens track info dialog 2.
 */
package com.seltatix.indiafmradios;

/**
 * Shows the item's title and description with every other field blank.
 */
final class Audio100897ShowTrackInfoRunnable implements Runnable {
    final Audio100897 owner;
    final AudioItem item;

    Audio100897ShowTrackInfoRunnable(Audio100897 audio1004, AudioItem audioitem) {
        owner = audio1004;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio100897.endTrackInfoLookup(owner);
        // Called here before the fields are set, whereas Audio100897TrackMetadataListener calls it
        // after them.
        Audio100897.beforeShowingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // Blanked so values from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio100897.resetTrackInfoScroll(owner);
        // Set before showDialog(2) so the flag already holds when the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
