package com.seltatix.indiafmradios;

final class Audio147273$17 implements TrackInfoListener {
    final Audio147273 activity;
    final AudioItem item;

    Audio147273$17(Audio147273 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata param1TrackMetadata) {
      this.activity.removeDialog(3);
      Audio147273.access$5300(this.activity);
      Audio147273 audio147273;
      this.activity.infoTitle = this.item.title;
      // With no metadata, the artist, track title and album are cleared. This stops values from an
      // earlier item showing.
      if (param1TrackMetadata != null) {
        audio147273 = this.activity;
        audio147273.infoArtist = param1TrackMetadata.artist;
        audio147273 = this.activity;
        audio147273.infoTrackTitle = param1TrackMetadata.trackTitle;
        audio147273 = this.activity;
        audio147273.infoAlbum = param1TrackMetadata.album;
      } else {
        audio147273 = this.activity;
        audio147273.infoArtist = "";
        audio147273 = this.activity;
        audio147273.infoTrackTitle = "";
        audio147273 = this.activity;
        audio147273.infoAlbum = "";
      } 
      this.activity.infoComment = "";
      this.activity.infoUrl = this.item.url;
      Audio147273.access$5100(this.activity);
      // infoReady is set before showDialog(2), so the dialog is built from the filled fields.
      this.activity.infoReady = true;
      Audio147273.access$5500(this.activity);
      this.activity.showDialog(2);
    }
  }
