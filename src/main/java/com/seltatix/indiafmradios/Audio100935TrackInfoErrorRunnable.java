/*
 * Runnable that closes dialog 3 on an Audio100935 activity and then shows a long toast with the
 * unable_to_get_track_info string; only the activity is stored.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100935TrackInfoErrorRunnable implements Runnable {
	final Audio100935 audio;

	Audio100935TrackInfoErrorRunnable(Audio100935 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the warning, as in the other track info callbacks.
		this.audio.removeDialog(3);
		
		// Warn the user that track information could not be loaded.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
