/*
 * Fills the activity's track info from fetched metadata. Title and description come from the item,
 * artist, album and year come from the metadata, and Shoutcast is always blank; it then repaints
 * the description view and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100955TrackMetadataListener implements TrackInfoListener {
    final AudioItem item;
    final Audio100955 outer;

    Audio100955TrackMetadataListener(Audio100955 audio100955, AudioItem audioitem) {
        outer = audio100955;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoListener();
        outer.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings, so an earlier track's values
        // never remain.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.repaintInfoDescriptionTextView();
        outer.showingTrackInfo = true;
        outer.resetInfoDismissTimeoutHandler();
        // Shown last, after every field is set and the description view is repainted.
        outer.showDialog(2);
    }
}
