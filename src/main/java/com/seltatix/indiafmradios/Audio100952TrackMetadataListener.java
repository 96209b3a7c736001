/*
 * Turns a metadata result into the track info dialog of an Audio100952 activity. onTrackInfo ends
 * the lookup through the static endTrackInfoLookup. It takes title and description from the item,
 * and artist, album and year from the metadata, blanking them when the result is null. The stream
 * status is always cleared, and beforeShowingTrackInfo runs just before dialog 2 opens.
 */
package com.seltatix.indiafmradios;

// Referenced classes of package com.seltatix.indiafmradios:
//            Audio100952, AudioItem, TrackDetails

final class Audio100952TrackMetadataListener implements TrackInfoListener {

    Audio100952TrackMetadataListener(Audio100952 audio100952, AudioItem audioitem) {
        activity = audio100952;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata details) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio100952.endTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // Without metadata the three fields are blanked, so values from an earlier track don't
        // show.
        if (details != null) {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio100952.resetTrackInfoScroll(activity);
        // Set before showDialog, so the dialog is built with its fields filled.
        activity.showingTrackInfo = true;
        Audio100952.beforeShowingTrackInfo(activity);
        activity.showDialog(2);
    }

    final Audio100952 activity;
    final AudioItem item;


}
