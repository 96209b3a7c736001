package com.seltatix.indiafmradios;

final class Audio147273$18 implements Runnable {
    final Audio147273 activity;
    final AudioItem item;

    Audio147273$18(Audio147273 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      // This is the no-metadata path. Unlike the listener, access$5500 runs here before the info
      // fields are filled.
      this.activity.removeDialog(3);
      Audio147273.access$5300(this.activity);
      Audio147273.access$5500(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoTrackTitle = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoUrl = this.item.url;
      Audio147273.access$5100(this.activity);
      this.activity.infoReady = true;
      this.activity.showDialog(2);
    }
  }
