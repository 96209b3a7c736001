/*
 * StreamInfoTask2 callback bound to one item: a result goes with that item to
 * Audio147273.onTrackInfoResult, and an error's text may be kept in the activity's lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio147273StreamResultListener implements StreamInfoTask2.ResultListener {
    final Audio147273 activity;
    final AudioItem item;

    Audio147273StreamResultListener(Audio147273 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo paramTrackInfo) {
      Audio147273.onTrackInfoResult(this.activity, this.item, paramTrackInfo);
    }
    
    @Override
    public final void onError(String param1String, int param1Int) {
      // Only codes -3 and -1 store the message. Any other code is ignored.
      if (param1Int == -3 || param1Int == -1)
        this.activity.lastBadHtml = param1String; 
    }
  }
