/*
 * Shows the track info dialog for one item without fetched track data. It closes dialog 3, clears
 * and prepares the info state, sets title and description from the item, and opens dialog 2.
 */
package com.seltatix.indiafmradios;

/**
 * Shows track info with only the item's title and description. It also replaces dialog 3 with
 * dialog 2.
 */
final class Audio100942ShowTrackInfoRunnable implements Runnable {
  
  final Audio100942 audio;
  final AudioItem item;
  
  Audio100942ShowTrackInfoRunnable(final Audio100942 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio100942.clearTrackInfo(audio);
    Audio100942.prepareTrackInfo(audio);
    audio.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are set to empty strings, so values left from an earlier
    // item do not show.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio100942.updateTrackInfoView(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
