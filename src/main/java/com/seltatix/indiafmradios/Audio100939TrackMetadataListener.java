/*
 * Receives the result of a track metadata lookup for one item: it closes dialog 3, clears the
 * pending request, fills audio's track info fields from the item and the metadata, refreshes the
 * views and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100939TrackMetadataListener implements TrackInfoListener {

    final Audio100939 audio;
    final AudioItem item;

    Audio100939TrackMetadataListener(Audio100939 audio100939, AudioItem audioitem) {
        audio = audio100939;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackMetadata trackmetadata) {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, so no values remain
        // from an earlier track.
        if (trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed only after every field is set, and showingTrackInfo is set
        // before the dialog opens.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
