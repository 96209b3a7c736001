/*
 * Posted when Audio100901 cannot get track info: progress dialog 3 is closed and a long toast
 * replaces the info dialog.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100901TrackInfoErrorRunnable implements Runnable {
	final Audio100901 owner;

	Audio100901TrackInfoErrorRunnable(Audio100901 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
