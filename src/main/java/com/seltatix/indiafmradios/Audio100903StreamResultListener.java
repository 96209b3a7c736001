/*
 * Passes the outcome of a StreamInfoTask2 lookup for one AudioItem back to its Audio100903 screen.
 * A result goes with the item to Audio100903.onTrackInfoResult, and an error only stores its
 * message in the owner's lastBadHtml.
 */
package com.seltatix.indiafmradios;

/**
 * Callback for one stream-info request tied to item. onError records only the listed codes, and
 * any other code leaves lastBadHtml unchanged.
 */
final class Audio100903StreamResultListener implements StreamInfoTask2.ResultListener {
	final Audio100903 owner;
	final AudioItem item;
	
	Audio100903StreamResultListener(Audio100903 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		Audio100903.onTrackInfoResult(owner, item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int infoId) {
		// Only these error codes keep the message
		if (infoId == -3
				|| infoId == -1) {
			// A later matching error overwrites the message stored by an earlier one.
			owner.lastBadHtml = errorMessage;
		}			
	}
}
