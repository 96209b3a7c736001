/*
 * Runnable that shows dialog 2 for one AudioItem with no lookup result. It closes dialog 3, ends
 * the lookup, and sets the trackInfo fields to the item's title and description with blanks for
 * the rest. It then resets the scroll and sets showingTrackInfo before the dialog opens.
 */
package com.seltatix.indiafmradios;

final class Audio147273ShowTrackInfoRunnable implements Runnable {
    final Audio147273 activity;
    final AudioItem item;

    Audio147273ShowTrackInfoRunnable(Audio147273 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      // This is the no-metadata path. Unlike the listener, beforeShowingTrackInfo runs here before the info
      // fields are filled.
      this.activity.removeDialog(3);
      Audio147273.endTrackInfoLookup(this.activity);
      Audio147273.beforeShowingTrackInfo(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio147273.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
