/*
 * Runnable for the Audio100914 error path: it removes dialog 3 first, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

// Reports that the track info could not be fetched.
final class Audio100914TrackInfoErrorRunnable implements Runnable {
	
	final Audio100914 audio;
	
	Audio100914TrackInfoErrorRunnable(Audio100914 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}

}
