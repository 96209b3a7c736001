/*
 * Runnable that closes the in-progress dialog on its owner and shows a long toast saying track
 * info is unavailable.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio100940 owner;

	TrackInfoFailure(Audio100940 owner) {
		this.owner=owner;
	}
	@Override public final void run() {
		owner.removeDialog(Audio100940.DIALOG_IN_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
