package com.seltatix.indiafmradios;

import android.widget.Toast;

/*
 * A {@code Runnable} that runs when track information
 * could not be found.
 */
final class Audio100931TrackInfoFailureRunnable implements Runnable {
	final Audio100931 outer;
	
	Audio100931TrackInfoFailureRunnable(Audio100931 _this) {
		this.outer = _this;
	}

	/*
	 * Dismisses the progress dialog and tells the user that
	 * no track info was found.
	 */
	@Override
	final public void run() {
		//dismiss the "finding track info" dialog
		outer.removeDialog(3);
		// The outer activity is the Toast context, and show() needs a Looper thread, so this runs
		// on the UI thread.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
