/*
 * Passes a stream info request's outcome to its Audio100916 owner. A result goes with the stored
 * item to showTrackInfoDialog, and an error may record the returned HTML.
 */
package com.seltatix.indiafmradios;

final class Audio100916StreamResultListener implements StreamInfoTask2.ResultListener {
	final AudioItem item;
	final Audio100916 owner;
	
	Audio100916StreamResultListener(Audio100916 newOwner, AudioItem audioItem) {
		owner = newOwner;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String badHtml, int error) {
		// Only error codes -3 and -1 keep the returned HTML on the owner; other errors are
		// ignored.
		if ((error == -3) || (error == -1))
			owner.lastBadHtml = badHtml;
	}
};
