/*
 * Receives metadata for an audio item and shows it in the track info dialog. It removes dialog 3,
 * ends the lookup, fills the activity fields from the item and the metadata, resets the scroll and
 * then shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio100950 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio100950 audio100950, AudioItem audioItem) {
        this.activity = audio100950;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        Audio100950.endTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked and only the
        // item's title and description shown.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio100950.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // Called once every field is set, which is the reverse of the order in
        // ShowDefaultTrackInfoRunnable.
        Audio100950.beforeShowingTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
