/*
 * Closes dialog 3 and shows a long toast saying track info could not be found; it holds only the
 * activity and no other state.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100896TrackInfoErrorRunnable
implements Runnable {
	final Audio100896 activity;
	
	Audio100896TrackInfoErrorRunnable(final Audio100896 handle) {
		this.activity = handle;
	}
	
	@Override
	public final void run() {
		// Dismiss progress area...
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
	}
}
