/*
 * Callback for one station item. Results go with the item to the static
 * Audio100935.onTrackInfoResult, and error text is stored in the activity's lastBadHtml only for
 * the two accepted codes.
 */
package com.seltatix.indiafmradios;

// Receives the stream info result for a station item.
final class Audio100935StreamResultListener implements StreamInfoTask2.ResultListener {
	final Audio100935 audio;
	final AudioItem item;

	Audio100935StreamResultListener(Audio100935 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		Audio100935.onTrackInfoResult(this.audio, this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int exception) {
		// Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
		if (exception == -3 || exception == -1) {
			this.audio.lastBadHtml = html;
		}
	}
}
