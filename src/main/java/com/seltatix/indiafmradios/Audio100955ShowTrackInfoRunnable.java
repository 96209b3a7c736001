/*
 * Closes dialog 3, drops the track info listener and resets the dismiss timeout before filling the
 * fields. It then repaints the description view, raises showingTrackInfo and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100955ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio100955 outer;

    Audio100955ShowTrackInfoRunnable(Audio100955 audio100955, AudioItem audioitem) {
        outer = audio100955;
        item = audioitem;
    }

    /**
     * Shows the item's title and description with the metadata fields cleared.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoListener();
        // Reset before the fields are set; the metadata listener resets it only after
        // showingTrackInfo is raised.
        outer.resetInfoDismissTimeoutHandler();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.repaintInfoDescriptionTextView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
