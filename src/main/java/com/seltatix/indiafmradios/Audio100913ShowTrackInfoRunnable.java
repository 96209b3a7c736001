/*
 * Runnable that presents the Audio100913 track info dialog for a captured item without tags. It
 * removes dialog 3, then calls clearTrackInfo and updateTrackInfoDialog before the fields are set,
 * and refreshTrackInfoView after them.
 */
package com.seltatix.indiafmradios;

final class Audio100913ShowTrackInfoRunnable
  implements Runnable
{
  final Audio100913 activity;
  final AudioItem item;

  Audio100913ShowTrackInfoRunnable(Audio100913 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Used when no tags are available: only title and description are filled, artist, album, year
    // and Shoutcast are left empty, and dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // updateTrackInfoDialog runs here before the fields are filled. The metadata listener runs it
    // only after the flag is set.
    this.activity.updateTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoView();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
