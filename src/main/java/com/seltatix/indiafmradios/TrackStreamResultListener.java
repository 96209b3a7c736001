/*
 * Passes a stream lookup result to Audio100907.onTrackInfoResult, together with the item given at
 * construction.
 */
package com.seltatix.indiafmradios;

final class TrackStreamResultListener implements StreamInfoTask2.ResultListener {
	final Audio100907 activity;
	final AudioItem item;

	TrackStreamResultListener(Audio100907 audio100907, final AudioItem audioItem) {
		this.activity = audio100907;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo) {
		Audio100907.onTrackInfoResult(this.activity, this.item, trackInfo);
	}

	@Override
	public final void onError(final String lastBadHtml, final int error) {
		// Only error codes -3 and -1 store the last bad HTML on the activity; other errors are
		// dropped.
		if (error == -3 || error == -1) {
			this.activity.mBadHtml = lastBadHtml;
		}
	}
}
