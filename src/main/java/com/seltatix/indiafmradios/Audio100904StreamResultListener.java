/*
 * Passes StreamInfoTask2's result callbacks to one Audio100904 activity and item. A result goes,
 * together with the item, to Audio100904.onTrackInfoResult, while an error can only record its
 * message.
 */
package com.seltatix.indiafmradios;

final class Audio100904StreamResultListener implements StreamInfoTask2.ResultListener {
  final Audio100904 audio;
  final AudioItem item;

  Audio100904StreamResultListener(Audio100904 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo streamInfo) {
    Audio100904.onTrackInfoResult(audio, item, streamInfo);
  }

  @Override
  public final void onError(String str, int code) {
    // Only codes -3 and -1 are stored as lastStreamError; other error codes are ignored.
    if (code == -3 || code == -1) {
      audio.lastStreamError = str;
    }
  }
}
