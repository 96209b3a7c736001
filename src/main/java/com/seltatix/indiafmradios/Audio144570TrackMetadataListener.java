/*
 * A TrackInfoListener bound to one Audio144570 activity and one item. onTrackInfo writes six
 * track-info fields on the activity. Title and description come from the item, artist, album and
 * year come from the metadata when there is any, and shoutcast is always empty. It then applies
 * the fields, marks the info as showing and opens dialog 2.
 */
package com.seltatix.indiafmradios;

/**
 * Fills the track-info fields from fetched metadata, then shows dialog 2 in place of dialog 3.
 */
final class Audio144570TrackMetadataListener implements TrackInfoListener {
    final Audio144570 activity;
    final AudioItem item;

    Audio144570TrackMetadataListener(Audio144570 audio144570, AudioItem audioItem) {
        this.activity = audio144570;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata data) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // When metadata is null, artist, album and year are blanked. Title and description always
        // come from the item.
        if (data != null) {
            this.activity.trackInfoArtist = data.artist;
            this.activity.trackInfoAlbum = data.album;
            this.activity.trackInfoYear = data.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blank on every path through this listener, whatever the metadata holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields must be applied before prepareTrackInfoDialog and showDialog(2) run, so the
        // dialog shows this item rather than the previous one.
        this.activity.applyTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
