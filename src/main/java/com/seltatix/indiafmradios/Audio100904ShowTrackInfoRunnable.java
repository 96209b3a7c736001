/*
 * Runnable bound to one Audio100904 activity and item. It replaces the lookup's progress dialog 3
 * with the info dialog 2, which then shows the item's own text and empty track sections.
 */
package com.seltatix.indiafmradios;

/**
 * Shows the item title and description with every track field blanked, for when no metadata is
 * used.
 */
final class Audio100904ShowTrackInfoRunnable implements Runnable {
  final Audio100904 audio;
  final AudioItem item;

  Audio100904ShowTrackInfoRunnable(Audio100904 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio100904.endTrackInfoLookup(audio);
    Audio100904.beforeShowingTrackInfo(audio);
    audio.infoItemTitle = item.title;
    audio.infoTrackTitle = "";
    audio.infoTrackArtist = "";
    audio.infoTrackAlbum = "";
    audio.infoTrackComment = "";
    audio.infoItemDescription = item.description;
    Audio100904.resetTrackInfoScroll(audio);
    // Set after every field is written and before showDialog(2), so the dialog only ever finds
    // filled fields.
    audio.trackInfoReady = true;
    audio.showDialog(2);
  }
}
