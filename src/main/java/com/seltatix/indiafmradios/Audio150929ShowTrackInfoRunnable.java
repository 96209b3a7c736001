/*
 * Runnable that replaces dialog 3 with dialog 2 for one AudioItem on Audio150929. The lookup is
 * ended and beforeShowingTrackInfo runs before the trackInfo fields are filled. showingTrackInfo
 * is set just before the dialog opens.
 */
package com.seltatix.indiafmradios;

/**
 * Shows track info from the item alone, with all stream fields blank.
 */
final class Audio150929ShowTrackInfoRunnable 
  implements Runnable
{
  final Audio150929 activity;
  final AudioItem item;
  
  Audio150929ShowTrackInfoRunnable(Audio150929 audioactivity, AudioItem audioitem)
  {
    activity = audioactivity;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio150929.endTrackInfoLookup(activity);
    Audio150929.beforeShowingTrackInfo(activity);
    // The title and description come from the item, and the rest are blank strings rather than
    // null.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    // Every field is assigned before resetTrackInfoScroll runs.
    activity.trackInfoDescription = item.description;
    Audio150929.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
