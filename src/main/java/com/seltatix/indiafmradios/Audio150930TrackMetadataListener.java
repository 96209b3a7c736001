/*
 * Metadata callback bound to one AudioItem on Audio150930. It ends the lookup and copies the
 * item's title and description, plus the metadata's artist, album and year or blanks, into the
 * trackInfo fields. It then resets the scroll, sets showingTrackInfo, runs beforeShowingTrackInfo
 * and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio150930TrackMetadataListener implements TrackInfoListener {

    final Audio150930 audio;

    final AudioItem item;

    Audio150930TrackMetadataListener(final Audio150930 activity, final AudioItem audioItem) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        audio.removeDialog(3);
        Audio150930.endTrackInfoLookup(audio);
        audio.trackInfoTitle = item.title;
        // With null metadata the tag fields are set to empty strings, so values from a previous
        // track never show.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is blank on this path even when metadata is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields must be fully assigned before resetTrackInfoScroll and beforeShowingTrackInfo
        // read them.
        Audio150930.resetTrackInfoScroll(audio);
        // The flag is true before beforeShowingTrackInfo runs, the reverse of the runnable's
        // order.
        audio.showingTrackInfo = true;
        Audio150930.beforeShowingTrackInfo(audio);
        audio.showDialog(2);
    }
}
