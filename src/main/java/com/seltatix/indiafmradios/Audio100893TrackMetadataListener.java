/*
 * Receives the TrackMetadata result of a lookup for one item, turns it into the owner's info
 * fields, then swaps progress dialog 3 for track info dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100893TrackMetadataListener
implements TrackInfoListener {
    final Audio100893 audio;
    final AudioItem item;

    Audio100893TrackMetadataListener(Audio100893 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Removes dialog 3 and then shows dialog 2 for this item. A null trackInfo blanks title,
     * artist and album so values from an earlier item are not shown. The comment is always
     * cleared.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.audio.removeDialog(3);
        Audio100893.endTrackInfoLookup(this.audio);
        // The heading title always comes from the item; the metadata title goes into infoTitle as
        // a separate field.
        this.audio.infoItemTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoTitle = trackInfo.title;
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
        } else {
            this.audio.infoTitle = "";
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
        }
        this.audio.infoComment = "";
        this.audio.infoItemDescription = this.item.description;
        Audio100893.resetTrackInfoScroll(this.audio);
        // Set before showDialog so the flag is already true when the dialog is created.
        this.audio.infoDialogShown = true;
        // Unlike Audio100893ShowTrackInfoRunnable, this call comes after the fields are filled
        // rather than before.
        Audio100893.beforeShowingTrackInfo(this.audio);
        this.audio.showDialog(2);
    }
}
