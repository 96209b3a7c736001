/*
 * Receives the outcome of a StreamInfoTask2 request for one AudioItem on behalf of the activity. A
 * result is passed on, with that item, to the activity's static onTrackInfoResult, which decides
 * what is shown. An error never closes a dialog and never calls the activity's methods. At most it
 * records its message in the activity's lastStreamInfoError.
 */
package com.seltatix.indiafmradios;

/**
 * Listener for receiving the result of a stream info request for an audio item.
 */
final class Audioplayer_1590606907_43ce9f1872StreamResultListener implements StreamInfoTask2.ResultListener {
	final Audioplayer_1590606907_43ce9f1872 activity;
	final private AudioItem item;

	/** Creates a new ResultListener for a stream info request for an audio item.
	 *  @param itemToUpdate The AudioItem that the data is being requested for.
	 */
	Audioplayer_1590606907_43ce9f1872StreamResultListener(Audioplayer_1590606907_43ce9f1872 audioplayer,
			AudioItem itemToUpdate) {
		activity = audioplayer;
		item = itemToUpdate;
	}

	@Override
	public void onResult(TrackInfo value) {
		// Save received value in item
		Audioplayer_1590606907_43ce9f1872.onTrackInfoResult(activity, item, value);
	}

	/**
	 * Only codes -3 and -1 store the message in lastStreamInfoError. Every other code leaves it
	 * unchanged.
	 */
	@Override
	public void onError(String result, int status) {
		switch (status) {
		case -3:
		case -1:
			activity.lastStreamInfoError = result;
			break;
		}
	}
} // end of inner class Audioplayer_1590606907_43ce9f1872StreamResultListener
