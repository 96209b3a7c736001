/*
 * Turns a metadata lookup result into the track info dialog of an Audio100944 activity.
 * onTrackInfo closes dialog 3 and ends the lookup through the activity's static helper. It then
 * copies title and description from the item, and artist, album and year from the metadata.
 * Finally it resets scrolling and opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100944TrackMetadataListener implements TrackInfoListener {
    final Audio100944 audio;
    final AudioItem item;

    Audio100944TrackMetadataListener(Audio100944 audio100944, AudioItem item) {
        super();
        audio = audio100944;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio100944.endTrackInfoLookup(audio);
        audio.trackInfoTitle = item.title;
        // Null metadata clears year, artist and album, so no values from a previous item carry
        // over.
        if (trackMetadata != null) {
            audio.trackInfoYear = trackMetadata.year;
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
        } else {
            audio.trackInfoYear = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        // The stream status is always cleared because a file has none.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every info field is assigned before showingTrackInfo is set and dialog 2 is shown.
        Audio100944.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // This helper runs after showingTrackInfo is already true and before dialog 2 is shown.
        Audio100944.beforeShowingTrackInfo(audio);
        audio.showDialog(2);
    }
}
