package com.seltatix.indiafmradios;

final class Audio147272TrackMetadataListener implements TrackInfoListener {
    final Audio147272 this$0;
    final AudioItem val$item;

    Audio147272TrackMetadataListener(Audio147272 audio147272, AudioItem audioItem) {
        this.this$0 = audio147272;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Previous track fields are reset first, so nothing from the last item survives.
        this.this$0.removeDialog(3);
        Audio147272.resetTrackInfo(this.this$0);
        this.this$0.itemTitle = this.val$item.title;
        // A null result blanks the track fields instead of keeping earlier values.
        if (trackInfo != null) {
            this.this$0.trackName = trackInfo.title;
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
        } else {
            this.this$0.trackName = "";
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
        }
        this.this$0.trackExtra = "";
        this.this$0.itemUrl = this.val$item.description;
        Audio147272.updateTrackInfoView(this.this$0);
        // Marked ready only after the view shows the new values.
        this.this$0.trackInfoReady = true;
        Audio147272.clearPlayback(this.this$0);
        this.this$0.showDialog(2);
    }
}
