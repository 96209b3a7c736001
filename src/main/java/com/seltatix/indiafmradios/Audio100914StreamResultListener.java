/*
 * Passes StreamInfoTask2 outcomes for a captured item to Audio100914. onResult calls showTrackInfo
 * with the item and the result, while onError stores the HTML in lastBadHtml for some codes only.
 */
package com.seltatix.indiafmradios;

// Receives the result of a track info request.
final class Audio100914StreamResultListener implements StreamInfoTask2.ResultListener {
	
	final Audio100914 audio;
	final AudioItem item;
	
	Audio100914StreamResultListener(Audio100914 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int error) {
		// Codes -3 and -1 both store the returned HTML on the activity; any other error code is
		// ignored.
		switch (error) {
    	    case -3:
    	    case -1:
    			audio.lastBadHtml = html;
    	}
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

}
