/*
 * Listener that fills the activity's track-info fields from a TrackMetadata result plus the
 * AudioItem's title and description, then refreshes the view and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio100912 outer;
  final AudioItem item;

  TrackInfoCallback(Audio100912 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // A null result still leads to dialog 2, with artist, album and year set to empty strings
    // rather than left null.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoView();
    this.outer.showingTrackInfo = true;
    // Runs only after every field is assigned, unlike ClearTrackInfoTask.
    this.outer.updateTrackInfoDisplay();
    this.outer.showDialog(2);
  }
}
