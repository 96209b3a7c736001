/*
 * Shows dialog 2 on an Audio100952 activity for an item that has no track metadata. run() closes
 * dialog 3, then ends and prepares the lookup through the activity's static helpers. It fills only
 * title and description from the item and resets scrolling before marking the dialog as showing.
 * Audio100952TrackMetadataListener fills the same fields but takes artist, album and year from
 * metadata.
 */
package com.seltatix.indiafmradios;

// Referenced classes of package com.seltatix.indiafmradios:
//            Audio100952, AudioItem

final class Audio100952ShowTrackInfoRunnable implements Runnable {

    Audio100952ShowTrackInfoRunnable(Audio100952 audio100952, AudioItem audioitem) {
        activity = audio100952;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio100952.endTrackInfoLookup(activity);
        Audio100952.beforeShowingTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // No track details are available here, so artist, album, year and stream info are blank.
        // Title and description come from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio100952.resetTrackInfoScroll(activity);
        // Set before showDialog, so the dialog is built with its fields filled.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio100952 activity;
    final AudioItem item;

}
