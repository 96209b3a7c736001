/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class UnableToGetInfoTask
  implements Runnable
{
  final Audio100912 outer;

  UnableToGetInfoTask(Audio100912 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
