/*
 * Handles a finished metadata lookup for one item: it closes dialog 3 and ends the request. It
 * copies artist, album and year from the metadata, or blanks them when it is null, and opens
 * dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100933TrackInfoLoadedListener implements TrackInfoListener {

  final Audio100933 activity;
  private final AudioItem item;

  Audio100933TrackInfoLoadedListener(Audio100933 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata metadata) {
    this.activity.removeDialog(3);
    Audio100933.finishTrackInfoRequest(activity);
    this.activity.trackTitle = this.item.title;
    if (metadata != null) {
      this.activity.trackArtist = metadata.artist;
      this.activity.trackAlbum = metadata.album;
      this.activity.trackYear = metadata.year;
    } else {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = item.description;
    Audio100933.updateTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    // Here the dialog reset comes after the fields are updated, whereas
    // Audio100933ShowTrackInfoRunnable resets it before.
    Audio100933.resetTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
