/*
 * Closes dialog 3, ends the pending lookup and refreshes state, then fills the activity's info
 * fields from the item alone and shows dialog 2, raising infoDialogRequested first.
 */
package com.seltatix.indiafmradios;

/**
 * Shows the info dialog with station name and URL only; all metadata fields are blank.
 */
final class Audio100889ShowTrackInfoRunnable implements Runnable {
    final Audio100889 activity;
    final AudioItem item;
    
    Audio100889ShowTrackInfoRunnable(Audio100889 audio100889, AudioItem audioitem) {
        activity = audio100889;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio100889.cancelTrackInfoLookup(activity);
        // Runs before any field is set and before infoDialogRequested is raised; the metadata
        // listener does both of those first.
        Audio100889.refreshTrackInfoState(activity);
        activity.infoStationName = item.name;
        activity.infoArtist = "";
        activity.infoTitle = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoStreamUrl = item.url;
        Audio100889.updateTrackInfoViews(activity);
        activity.infoDialogRequested = true;
        activity.showDialog(2);
    }
}
