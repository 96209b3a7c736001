package com.seltatix.indiafmradios;

/**
 * Passes resolved stream info back to the activity that started the request, for the stored item.
 */
final class StreamResultListener implements StreamResolver.ResultListener {
    final Audio100889 activity;
    final AudioItem item;
    
    StreamResultListener(Audio100889 audio100889, AudioItem audioitem) {
        activity = audio100889;
        item = audioitem;
    }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo) {
    Audio100889.playStream(activity, item, streaminfo);
  }
  
  @Override
  public final void onMessage(String message, int code) {
    // only the messages for codes -3 and -1 are kept
    if (code == -3 || code == -1)
      activity.streamErrorMessage = message;
  }
}
