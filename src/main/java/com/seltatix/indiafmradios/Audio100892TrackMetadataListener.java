/*
 * Listener for a metadata lookup on one Audio100892 item: it ends the progress, fills the
 * activity's track info fields from the item and the metadata, and shows dialog 2 once all of them
 * are set.
 */
package com.seltatix.indiafmradios;

final class Audio100892TrackMetadataListener implements TrackInfoListener {
    final Audio100892 outer;
    final AudioItem item;


    Audio100892TrackMetadataListener(final Audio100892 outer, final AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown with the gathered fields.
        outer.removeDialog(3);
        Audio100892.dismissTrackProgress(outer);
        // The title always comes from the item, even when metadata is present.
        outer.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are set to empty strings rather than null.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is emptied on this path whatever the metadata holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before prepareTrackInfo and the view update read them.
        Audio100892.prepareTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio100892.updateTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
