/*
 * Relays StreamInfoTask2 callbacks to Audio100906: results go to its static onTrackInfoResult with
 * the item fixed at construction, and some errors are stored.
 */
package com.seltatix.indiafmradios;

final class Audio100906StreamResultListener implements StreamInfoTask2.ResultListener {

	final Audio100906 activity;

	final AudioItem item;


	Audio100906StreamResultListener(Audio100906 audio100906, AudioItem audioitem) {
		activity = audio100906;
		item = audioitem;
	}


	@Override
	public final void onResult(TrackInfo trackinfo) {
		Audio100906.onTrackInfoResult(activity, item, trackinfo);
	}


	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store the message in lastBadHtml; any other code changes nothing.
		if(i == -3 || i == -1)
			activity.lastBadHtml = s;
	}
}
