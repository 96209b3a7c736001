/*
 * Turns looked-up metadata for one captured item into the track info dialog. It removes dialog 3
 * and clears the info state. It then fills the fields from the item and the metadata, updates the
 * view, and opens dialog 2.
 */
package com.seltatix.indiafmradios;

/**
 * Fills the track info fields from the item and the metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio100942TrackMetadataListener implements TrackInfoListener {
  
  final Audio100942 audio;
  final AudioItem item;
  
  Audio100942TrackMetadataListener(final Audio100942 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata metadata) {
    audio.removeDialog(3);
    Audio100942.clearTrackInfo(audio);
    audio.trackInfoTitle = item.title;
    // A null metadata leaves artist, album and year blank instead of keeping earlier values.
    if (metadata != null) {
      audio.trackInfoArtist = metadata.artist;
      audio.trackInfoAlbum = metadata.album;
      audio.trackInfoYear = metadata.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio100942.updateTrackInfoView(audio);
    audio.showingTrackInfo = true;
    // Here prepareTrackInfo runs after the fields and the view are set. The no-metadata runnable
    // calls it right after clearing instead.
    Audio100942.prepareTrackInfo(audio);
    audio.showDialog(2);
  }
}
