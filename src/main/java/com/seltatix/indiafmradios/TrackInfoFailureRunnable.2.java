/*
 * Runnable that removes dialog 3 of the given Audio100936 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Audio100936 audio;

	TrackInfoFailureRunnable(Audio100936 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
