package com.seltatix.indiafmradios;

/**
 * Fills the track-info fields from fetched metadata, then shows dialog 2 in place of dialog 3.
 */
final class Audio144570TrackMetadataListener implements TrackInfoListener {
    final Audio144570 this$0;
    final AudioItem val$item;

    Audio144570TrackMetadataListener(Audio144570 audio144570, AudioItem audioItem) {
        this.this$0 = audio144570;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata data) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // When metadata is null, artist, album and year are blanked. Title and description always
        // come from the item.
        if (data != null) {
            this.this$0.trackInfoArtist = data.artist;
            this.this$0.trackInfoAlbum = data.album;
            this.this$0.trackInfoYear = data.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields must be applied before prepareTrackInfoDialog and showDialog(2) run, so the
        // dialog shows this item rather than the previous one.
        this.this$0.applyTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
