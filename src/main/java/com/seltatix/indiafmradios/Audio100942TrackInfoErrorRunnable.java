/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast. No track info
 * fields change.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio100942TrackInfoErrorRunnable implements Runnable {
  
  final Audio100942 audio;
  
  Audio100942TrackInfoErrorRunnable(final Audio100942 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
