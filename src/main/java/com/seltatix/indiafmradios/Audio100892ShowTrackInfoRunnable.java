/*
 * Runnable for an Audio100892 item with no looked-up metadata: it replaces progress dialog 3 with
 * track info dialog 2, which shows the item's title and description and empty artist, album, year
 * and shoutcast fields.
 */
package com.seltatix.indiafmradios;

final class Audio100892ShowTrackInfoRunnable implements Runnable {
    final Audio100892 outer;
    final AudioItem item;


    Audio100892ShowTrackInfoRunnable(final Audio100892 audio100892, final AudioItem audioitem) {
        outer = audio100892;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio100892.dismissTrackProgress(outer);
        Audio100892.updateTrackInfoViews(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio100892.prepareTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
