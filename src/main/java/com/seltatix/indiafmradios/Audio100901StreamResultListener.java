/*
 * Callback for a StreamInfoTask2 lookup of one Audio100901 item: results go to
 * Audio100901.onTrackInfoResult with that item, and failures can only change lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100901StreamResultListener implements StreamInfoTask2.ResultListener {
	final Audio100901 owner;
	final AudioItem item;

	Audio100901StreamResultListener(Audio100901 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		Audio100901.onTrackInfoResult(this.owner, this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML; other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this.owner.lastBadHtml = html;
	}
}
