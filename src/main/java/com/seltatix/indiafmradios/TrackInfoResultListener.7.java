/*
 * Bridges StreamInfoTask2 results to the activity. A result is passed to
 * Audio100950.onTrackInfoResult together with the item, and an error only keeps the returned HTML
 * for two specific codes.
 */
package com.seltatix.indiafmradios;

final class TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    final Audio100950 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio100950 audio100950, AudioItem audioItem) {
        this.activity = audio100950;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        Audio100950.onTrackInfoResult(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Every other code is ignored, so lastHtml keeps its previous value.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastHtml = html;
        }
    }
}
