/*
 * Runnable holding only the Audio100904 activity, which is both the dialog owner and the Toast
 * context; each run repeats both steps.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info is unavailable.
 */
final class Audio100904TrackInfoErrorRunnable implements Runnable {
  final Audio100904 audio;

  Audio100904TrackInfoErrorRunnable(Audio100904 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
