/*
 * Turns the metadata result for one AudioItem into the Audio100905 info dialog. It closes progress
 * dialog 3 and ends the lookup through the activity's static helper. It then copies the item's
 * title and description, plus title, artist and album from the metadata, into the activity's
 * fields, and opens dialog 2. Only the item given at construction is used, so the dialog describes
 * that item whatever the activity shows later.
 */
package com.seltatix.indiafmradios;

final class Audio100905TrackMetadataListener implements TrackInfoListener {
    final AudioItem item;
    final Audio100905 activity;

    Audio100905TrackMetadataListener(Audio100905 playerActivity, AudioItem aItem) {
        this.activity = playerActivity;
        this.item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        Audio100905.endTrackInfoLookup(this.activity);
        this.activity.infoName = this.item.title;
        // Missing metadata sets title, artist and album to empty strings, so values from an
        // earlier item never remain.
        if (trackMetadata != null) {
            this.activity.infoTitle = trackMetadata.title;
            this.activity.infoArtist = trackMetadata.artist;
            this.activity.infoAlbum = trackMetadata.album;
        } else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoExtra = "";
        this.activity.infoUrl = this.item.description;
        Audio100905.resetTrackInfoScroll(this.activity);
        // Set after every info field is filled and before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        Audio100905.beforeShowingTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
