/*
 * Closes dialog 3, ends the pending request and resets the dialog before filling the title and
 * description from the item and blanking artist, album, year and shoutcast. It then updates the
 * info, sets the showing flag and opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100933ShowTrackInfoRunnable implements Runnable {

  final Audio100933 activity;
  private final AudioItem item;

  Audio100933ShowTrackInfoRunnable(Audio100933 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Show the track info without any looked-up metadata.
    this.activity.removeDialog(3);
    Audio100933.finishTrackInfoRequest(this.activity);
    Audio100933.resetTrackInfoDialog(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio100933.updateTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
