/*
 * Runnable that fills the activity's track-info fields from the AudioItem's title and description
 * alone, blanks artist, album, year and shoutcast, then shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class ClearTrackInfoTask
  implements Runnable
{
  final Audio100912 outer;
  final AudioItem item;

  ClearTrackInfoTask(Audio100912 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    // Runs before the new values are assigned, whereas TrackInfoCallback calls it after them.
    this.outer.updateTrackInfoDisplay();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoView();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
