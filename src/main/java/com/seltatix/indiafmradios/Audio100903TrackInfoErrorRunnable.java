/*
 * Reports a failed track-info lookup on an Audio100903 screen; it holds only that screen, so it
 * can be run at once or posted.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

/**
 * Failure path: closes the loading dialog and shows a toast, leaving every selected field
 * untouched.
 */
final class Audio100903TrackInfoErrorRunnable implements Runnable {
	final Audio100903 owner;
	
	Audio100903TrackInfoErrorRunnable(Audio100903 audio100903) {
		owner = audio100903;
	}
	
	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);
		
		// The text comes from a fixed string resource, so the toast carries no detail of the
		// error.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
