/*
 * Shows the result of a metadata lookup for one item in Audio100919's dialog 2. Title and
 * description always come from the item, and artist, album and year from the metadata. The
 * listener calls reEnableListeners before filling the fields and disableChoicesMenuInputs after.
 */
package com.seltatix.indiafmradios;

final class Audio100919TrackMetadataListener implements TrackInfoListener
{
    final Audio100919 audio;
    final AudioItem item;

    Audio100919TrackMetadataListener(Audio100919 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    } // end Audio100919TrackMetadataListener()

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // reEnableListeners runs right after dialog 3 is removed and before any field is written.
        audio.reEnableListeners();
        audio.trackInfoTitle = item.title;
        // Null metadata yields empty strings, so the dialog never shows values left over from a
        // previous track.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } // end if metadata is not null
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } // end else metadata is null
        // The shoutcast field is always cleared here, whether or not metadata was found.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setIncludeySpaceBeforeTrackInfoShoutcast();
        audio.showingTrackInfo = true;
        // disableChoicesMenuInputs runs after showingTrackInfo is set, just before the dialog is
        // shown.
        audio.disableChoicesMenuInputs();
        // Every track info field is set before the dialog is shown.
        audio.showDialog(2);
    } // end onTrackInfoRetrieved()
}
