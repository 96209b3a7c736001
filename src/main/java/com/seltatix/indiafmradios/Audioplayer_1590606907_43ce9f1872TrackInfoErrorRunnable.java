/*
 * Reports a failed track metadata request: it closes dialog 3 on the activity and shows a long
 * toast with the unable_to_get_track_info string. It holds only the activity and no item, so one
 * instance can report any failed request.
 */
package com.seltatix.indiafmradios;

import android.widget.Toast;

/**
 * Runnable that is run if an error occurs whilst making a request
 *   for metadata for a track.
 */
final class Audioplayer_1590606907_43ce9f1872TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1590606907_43ce9f1872 activity;

	Audioplayer_1590606907_43ce9f1872TrackInfoErrorRunnable(Audioplayer_1590606907_43ce9f1872 audioplayer) {
		activity = audioplayer;
	}

	/**
	 * Leaves the trackInfo fields and trackInfoAvailable untouched. Toast needs a thread with a
	 * Looper, so this must run on the UI thread.
	 */
	@Override
	public void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, 
		               R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG)
			.show();

	} // end of run()

} // end of inner class Audioplayer_1590606907_43ce9f1872TrackInfoErrorRunnable
