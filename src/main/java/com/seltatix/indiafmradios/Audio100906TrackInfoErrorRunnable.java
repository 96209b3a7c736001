/*
 * Runnable that reports a failed track-info lookup on Audio100906 by closing progress dialog 3 and
 * showing unable_to_get_track_info as a long toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100906TrackInfoErrorRunnable implements Runnable {

	final Audio100906 activity;


	Audio100906TrackInfoErrorRunnable(Audio100906 audio100906) {
		activity = audio100906;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay on
		// screen behind the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
