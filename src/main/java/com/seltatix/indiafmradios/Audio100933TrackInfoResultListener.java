/*
 * Passes a stream info result for one item to the activity's static handler, and on error stores
 * the html only for codes -3 and -1.
 */
package com.seltatix.indiafmradios;

final class Audio100933TrackInfoResultListener implements StreamInfoTask2.ResultListener {

  final Audio100933 activity;
  private final AudioItem item;

  Audio100933TrackInfoResultListener(Audio100933 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    Audio100933.handleTrackInfo(this.activity, item, info);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      this.activity.lastBadHtml = html;
    }
  }
}
