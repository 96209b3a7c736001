/*
 * Reports a failed track-info lookup by closing dialog 3 and showing a long toast with
 * unable_to_get_track_info, with the owner as the toast's Context.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100902TrackInfoErrorRunnable implements Runnable {
	final Audio100902 audio100902;
	Audio100902TrackInfoErrorRunnable(final Audio100902 audio100902) {
		this.audio100902 = audio100902;
	}

	@Override
	public final void run() {
    	// Dialog 3 is removed before the toast, as in the other track-info callbacks.
    	audio100902.removeDialog(3);
        Toast.makeText(audio100902, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
