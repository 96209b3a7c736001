/*
 * Runnable for one AudioItem on Audio150930. It closes dialog 3, ends the lookup and runs
 * beforeShowingTrackInfo, then fills the trackInfo fields with the item's title, its description
 * and blanks. Last it resets the scroll, sets showingTrackInfo and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio150930ShowTrackInfoRunnable implements Runnable {

    final Audio150930 audio;

    final AudioItem item;

    Audio150930ShowTrackInfoRunnable(final Audio150930 activity, final AudioItem audioItem) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the metadata listener with null metadata, except that the view is updated before
        // the fields are set.
        audio.removeDialog(3);
        Audio150930.endTrackInfoLookup(audio);
        Audio150930.beforeShowingTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // No tag data is available on this path, so all tag fields are blank.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        // The description field gets the item's description, not its uri.
        audio.trackInfoDescription = item.description;
        Audio150930.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
