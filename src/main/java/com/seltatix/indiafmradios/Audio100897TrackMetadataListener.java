/*
 * Maps the TrackMetadata found for one item onto Audio100897's track info fields, then replaces
 * progress dialog 3 with track info dialog 2; a null result still opens the dialog with blank
 * fields.
 */
package com.seltatix.indiafmradios;

final class Audio100897TrackMetadataListener implements TrackInfoListener {
    final Audio100897 owner;
    final AudioItem item;

    Audio100897TrackMetadataListener(Audio100897 audio1004, AudioItem audioitem) {
        owner = audio1004;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo (TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio100897.endTrackInfoLookup(owner);
        // Title and description are always taken from the item, never from the metadata.
        owner.trackInfoTitle = item.title;
        // With no metadata, the fields are blanked so values from an earlier track are not shown.
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio100897.resetTrackInfoScroll(owner);
        // Set before showDialog so the flag is already true when the dialog is shown.
        owner.showingTrackInfo = true;
        // Runs after the fields and flag are set, unlike Audio100897ShowTrackInfoRunnable, where
        // it runs before them.
        Audio100897.beforeShowingTrackInfo(owner);
        owner.showDialog(2);
    }
}
