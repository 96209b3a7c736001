/*
 * Closes dialog 3 on its Audio100916 owner and shows a long toast saying that track info could not
 * be obtained.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class Audio100916TrackInfoErrorRunnable implements Runnable {
	final Audio100916 owner;
	
	Audio100916TrackInfoErrorRunnable(Audio100916 newOwner) {
		owner = newOwner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
