/*
 * Sends a track info result for one item to the activity's showTrackInfo, and stores the response
 * text in lastHtml only for codes -3 and -1.
 */
package com.seltatix.indiafmradios;

final class Audio100939TrackInfoResultListener implements ResultListener {

    final Audio100939 audio;
    final AudioItem item;

    Audio100939TrackInfoResultListener(Audio100939 audio100939, AudioItem audioitem) {
        audio = audio100939;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
	public final void onResponse(String s, int i) {
        if (i == -3 || i == -1) {
            audio.lastHtml = s;
        }
    }
}
