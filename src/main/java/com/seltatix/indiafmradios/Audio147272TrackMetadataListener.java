/*
 * Receives the TrackMetadata result for one AudioItem and replaces dialog 3 with dialog 2. The
 * activity's fields take the item's title and description, plus the metadata's title, artist and
 * album when there is metadata. The view is then refreshed and the info marked ready, and playback
 * is cleared before the dialog opens.
 */
package com.seltatix.indiafmradios;

final class Audio147272TrackMetadataListener implements TrackInfoListener {
    final Audio147272 activity;
    final AudioItem item;

    Audio147272TrackMetadataListener(Audio147272 audio147272, AudioItem audioItem) {
        this.activity = audio147272;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Previous track fields are reset first, so nothing from the last item survives.
        this.activity.removeDialog(3);
        Audio147272.resetTrackInfo(this.activity);
        this.activity.itemTitle = this.item.title;
        // A null result blanks the track fields instead of keeping earlier values.
        if (trackInfo != null) {
            this.activity.trackName = trackInfo.title;
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
        } else {
            this.activity.trackName = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
        }
        // trackExtra is blank on both branches, and the metadata's year is not used here.
        this.activity.trackExtra = "";
        this.activity.itemUrl = this.item.description;
        Audio147272.updateTrackInfoView(this.activity);
        // Marked ready only after the view shows the new values.
        this.activity.trackInfoReady = true;
        // Playback is cleared after the view update here, while the no-metadata runnable clears it
        // before.
        Audio147272.clearPlayback(this.activity);
        this.activity.showDialog(2);
    }
}
