/*
 * Listener given to a stream info task for one item. A successful result goes to the activity's
 * showTrackInfo with that item. A failure can only record its message in lastBadHtml.
 */
package com.seltatix.indiafmradios;

/**
 * Forwards stream info results for one item to the activity.
 */
final class Audio100942StreamResultListener implements StreamInfoTask2.ResultListener {
  
  final Audio100942 audio;
  final AudioItem item;
  
  Audio100942StreamResultListener(final Audio100942 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(final TrackInfo result) {
    audio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(final String errorMessage, final int errorCode) {
    // Only these two codes keep the message in lastBadHtml, and every other error is ignored.
    if (errorCode == -3
        || errorCode == -1) {
      // This replaces any message stored by an earlier error.
      audio.lastBadHtml = errorMessage;
    }
  }
}
