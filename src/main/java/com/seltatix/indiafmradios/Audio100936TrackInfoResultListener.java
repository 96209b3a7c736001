/*
 * Passes a program's track info result for one item to the activity, and keeps the error html only
 * when the type is -3 or -1.
 */
package com.seltatix.indiafmradios;

final class Audio100936TrackInfoResultListener implements StreamInfoTask2.ResultListener
{
	final Audio100936 audio;
	final AudioItem item;

	Audio100936TrackInfoResultListener(Audio100936 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		audio.onProgramTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String html, int type) {
		if (type == -3 || type == -1) {
			audio.lastBadHtml = html;
		}
	}
}
