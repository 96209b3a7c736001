/*
 * Routes a StreamInfoTask2 outcome for one captured AudioItem to Audio100913. Results go to
 * showTrackInfo with that item, and errors may leave the returned content in lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100913StreamResultListener
  implements StreamInfoTask2.ResultListener
{
  final Audio100913 activity;
  final AudioItem item;

  Audio100913StreamResultListener(Audio100913 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String content, int code)
  {
    // Only codes -3 and -1 keep the returned content in lastBadHtml. Other failures are ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = content;
    }
  }
}
