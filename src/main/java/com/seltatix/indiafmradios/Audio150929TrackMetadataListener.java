/*
 * Dialog 3 is closed and the lookup ended first. Then the trackInfo fields are filled, the scroll
 * is reset, showingTrackInfo is set and beforeShowingTrackInfo runs, and only after that is dialog
 * 2 shown.
 */
package com.seltatix.indiafmradios;

/**
 * Fills the track-info fields from the item and optional TrackMetadata, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audio150929TrackMetadataListener
  implements TrackInfoListener
{
  final Audio150929 activity;
  final AudioItem item;
  
  Audio150929TrackMetadataListener(Audio150929 mainactivity, AudioItem audioitem)
  {
    activity = mainactivity;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackinfo)
  {
    activity.removeDialog(3);
    Audio150929.endTrackInfoLookup(activity);
    activity.trackInfoTitle = item.title;
    // Stream fields are cleared on null so values from the previously shown item do not remain.
    if (trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast text is blank whether or not metadata came.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Called only after every trackInfo field is set, because it builds from them.
    Audio150929.resetTrackInfoScroll(activity);
    // Set before beforeShowingTrackInfo, so that call runs with the flag already true; the
    // runnable calls it before the flag is set.
    activity.showingTrackInfo = true;
    Audio150929.beforeShowingTrackInfo(activity);
    activity.showDialog(2);
  }
}
