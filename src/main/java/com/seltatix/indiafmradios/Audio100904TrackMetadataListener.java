/*
 * TrackInfoListener for one Audio100904 activity and item that turns a finished metadata lookup
 * into the info dialog. It closes progress dialog 3, ends the lookup, fills the info fields from
 * the TrackMetadata and the item, resets the scroll, marks the info ready and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100904TrackMetadataListener implements TrackInfoListener {
  final Audio100904 audio;
  final AudioItem item;

  Audio100904TrackMetadataListener(Audio100904 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata info) {
    audio.removeDialog(3);
    Audio100904.endTrackInfoLookup(audio);
    audio.infoItemTitle = item.title;
    // Fields are blanked when info is null so the dialog never shows values left over from an
    // earlier track.
    if (info != null) {
      audio.infoTrackTitle = info.title;
      audio.infoTrackArtist = info.artist;
      audio.infoTrackAlbum = info.album;
    } else {
      audio.infoTrackTitle = "";
      audio.infoTrackArtist = "";
      audio.infoTrackAlbum = "";
      
    }
    audio.infoTrackComment = "";
    audio.infoItemDescription = item.description;
    Audio100904.resetTrackInfoScroll(audio);
    // Set before showDialog(2) so the dialog finds the info ready.
    audio.trackInfoReady = true;
    // Here the hook runs after the fields are written, just before the dialog is shown.
    Audio100904.beforeShowingTrackInfo(audio);
    audio.showDialog(2);
  }
}
