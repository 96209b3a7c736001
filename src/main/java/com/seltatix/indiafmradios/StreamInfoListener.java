/*
 * Passes a stream-info result for one AudioItem to the activity's fetchTrackInfo, and on some
 * errors keeps the returned HTML in lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class StreamInfoListener implements StreamInfoTask2.ResultListener {
	final Audio100912 outer;
	final AudioItem item;

	StreamInfoListener(Audio100912 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo streamInfo) {
		this.outer.fetchTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the HTML; any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this.outer.lastBadHtml = html;
	}
}
