package com.seltatix.indiafmradios;

final class Audio100913$16
  implements TrackInfoLoader.Listener
{
  final Audio100913 activity;
  final AudioItem item;

  Audio100913$16(Audio100913 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onFailure(String content, int code)
  {
    // Only codes -3 and -1 keep the returned content in lastBadHtml. Other failures are ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = content;
    }
  }
}
