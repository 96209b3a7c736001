/*
 * Forwards results of a stream-info lookup to the activity that started it: a result goes with the
 * item to Audio100889.onTrackInfoResult, and an error may set the activity's lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class StreamResultListener implements StreamInfoTask2.ResultListener {
    final Audio100889 activity;
    final AudioItem item;
    
    StreamResultListener(Audio100889 audio100889, AudioItem audioitem) {
        activity = audio100889;
        item = audioitem;
    }

  @Override
  public final void onResult(TrackInfo streaminfo) {
    Audio100889.onTrackInfoResult(activity, item, streaminfo);
  }
  
  @Override
  public final void onError(String message, int code) {
    // only the messages for codes -3 and -1 are kept
    if (code == -3 || code == -1)
      activity.lastBadHtml = message;
  }
}
