/*
 * Passes a StreamInfoTask2 result, together with the bound item, to Audio150929.onTrackInfoResult,
 * and may keep an error's text in lastBadHtml.
 */
package com.seltatix.indiafmradios;

/**
 * Listener for one stream-info request tied to the item it was started for.
 */
final class Audio150929StreamResultListener
  implements StreamInfoTask2.ResultListener
{
  final Audio150929 activity;
  final AudioItem item;
  
  Audio150929StreamResultListener(Audio150929 mainactivity, AudioItem audioitem)
  {
    activity = mainactivity;
    item = audioitem;
  }

  @Override
  public final void onResult(TrackInfo streaminfo)
  {
    Audio150929.onTrackInfoResult(activity, item, streaminfo);
  }

  @Override
  public final void onError(String errorMessage, int httpStatusCode)
  {
    // Only codes -3 and -1 keep the message. Every other code is ignored.
    if (httpStatusCode == -3 || httpStatusCode == -1)
      activity.lastBadHtml = errorMessage ;
  }
}
