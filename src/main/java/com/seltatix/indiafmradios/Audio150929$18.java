package com.seltatix.indiafmradios;

/**
 * Shows track info from the item alone, with all stream fields blank.
 */
final class Audio150929$18 
  implements Runnable
{
  final Audio150929 activity;
  final AudioItem item;
  
  Audio150929$18(Audio150929 audioactivity, AudioItem audioitem)
  {
    activity = audioactivity;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.readyAudioChipTimer();
    activity.refreshOptionsMenu();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    // Every field is assigned before constructTrackInfo reads them.
    activity.trackInfoDescription = item.description;
    activity.constructTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
