package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100906TrackInfoErrorRunnable implements Runnable {

	final Audio100906 this$0;


	Audio100906TrackInfoErrorRunnable(Audio100906 audio100906) {
		this$0 = audio100906;
	}


	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay on
		// screen behind the toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
