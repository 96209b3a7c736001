/*
 * Forwards a track info result for one item to the activity's static handler, and on error keeps
 * the text only for codes -3 and -1.
 */
package com.seltatix.indiafmradios;

final class Audio100896TrackInfoResultListener implements TrackInfoTask.ResultListener {
	final Audio100896 activity;
	final AudioItem item;
	
	Audio100896TrackInfoResultListener(final Audio100896 handle, final AudioItem item) {
		this.activity = handle;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo withTrackInfo) {
		Audio100896.onTrackInfoResult(activity, item, withTrackInfo);
	}
	
	@Override
	public final void onError(final String text, final int errorCode) {
		// Keep the text for error codes -3 and -1.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			// Any other error code leaves the last stored text unchanged.
			activity.lastBadHtml = text;
		}
	}
}
