package com.seltatix.indiafmradios;

/**
 * Listener for one stream-info request tied to the item it was started for.
 */
final class Audio150929$16
  implements LiveStreamInfoTask.DownloadListener
{
  final Audio150929 activity;
  final AudioItem item;
  
  Audio150929$16(Audio150929 mainactivity, AudioItem audioitem)
  {
    activity = mainactivity;
    item = audioitem;
  }

  @Override
  public final void onTrackLoaded(StreamInfo streaminfo)
  {
    activity.showTrackInfo(item, streaminfo);
  }

  @Override
  public final void onTrackError(String errorMessage, int httpStatusCode)
  {
    // Only codes -3 and -1 keep the message. Every other code is ignored.
    if (httpStatusCode == -3 || httpStatusCode == -1)
      activity.lastBadHtml = errorMessage ;
  }
}
