package com.seltatix.indiafmradios;

/**
 * Passes the stream info results for an item on to the activity.
 */
final class Audio100931TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio100931 outer;
	final AudioItem item;
	
	Audio100931TrackInfoResultListener(Audio100931 _this, AudioItem item) {
		this.outer = _this;
		this.item = item;
	}

	/**
	 * Handles a successful result.
	 * 
	 * @param trackInfo info about the track
	 */
	@Override
	public final void onSuccess(TrackInfo trackInfo) {
		// The item is fixed when the listener is created and is passed on with the result.
		outer.handleSuccess(this.item, trackInfo);
	}

	/**
	 * Handles a failure result.
	 * 
	 * @param text description of result or, if it is an 
	 * exception, a message
	 * @param type the type of event or exception encountered
	 */
	@Override
	public final void onFailure(String text, int type) {
		// Only these two failure types keep the text as lastBadHtml; other failures are ignored.
		if (type == -3 ||
				type == -1) {
			outer.lastBadHtml = text;
		}
	}

}
