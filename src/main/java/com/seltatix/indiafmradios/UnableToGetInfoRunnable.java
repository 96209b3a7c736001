/*
 * Removes dialog 3 from the held activity, then shows the unable_to_get_track_info string as a
 * long toast using that activity as context.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

  final Audio100933 activity;

  UnableToGetInfoRunnable(Audio100933 audio) {
    this.activity = audio;
  }

  @Override
  public final void run() {
    // Dismiss the dialog and display the error.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
