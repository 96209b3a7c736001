/*
 * Receives the outcome of a stream info lookup for one item. A TrackInfo result goes to the
 * owner's showTrackInfo; a failure may store the last HTML line in lastBadHtml.
 */
package com.seltatix.indiafmradios;

/**
 * Result listener for item's stream info. Results are shown, and errors only record HTML for some
 * error types.
 */
final class Audio100902StreamResultListener implements StreamInfoTask2.ResultListener {
	final Audio100902 audio100902;
	final AudioItem item;
    Audio100902StreamResultListener(final Audio100902 audio100902, final AudioItem item) {
    	this.audio100902 = audio100902;
    	this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
    	audio100902.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String lastHtmlLine, final int errorType) {
		// only these error types keep the last HTML line
		if (errorType == -3 || errorType == -1) {
			// Other error types leave lastBadHtml holding whatever value it already had.
			audio100902.lastBadHtml = lastHtmlLine;
		}
    }
}
