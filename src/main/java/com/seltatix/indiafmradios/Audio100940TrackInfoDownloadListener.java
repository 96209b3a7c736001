/*
 * Hands stream info downloaded for one item to the activity's static result handler; on error it
 * keeps the html only for status -3 or -1.
 */
package com.seltatix.indiafmradios;

final class Audio100940TrackInfoDownloadListener implements StreamInfoFetcher.DownloadListener {
	final Audio100940 owner; final AudioItem item;

	Audio100940TrackInfoDownloadListener(Audio100940 owner, AudioItem item) {
		this.owner=owner; this.item=item;
	}
	@Override public final void onStreamInfo(StreamInfo info) {
		Audio100940.onTrackInfoResult(owner,item,info);
	}
	@Override public final void onError(String html, int status) {
		// Remember the raw text for these two error codes
		if ((status == -3) || (status == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
