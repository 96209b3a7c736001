/*
 * Bridges a StreamInfoTask2 lookup to one Audio144570 activity and one item. onResult passes the
 * fetched TrackInfo to showTrackInfo with the item captured at construction. onError opens no
 * dialog and at most stores HTML in lastBadHtml.
 */
package com.seltatix.indiafmradios;

/**
 * Receives the result of a track-info fetch for one item.
 */
final class Audio144570StreamResultListener implements StreamInfoTask2.ResultListener {
    final Audio144570 activity;
    final AudioItem item;

    Audio144570StreamResultListener(Audio144570 audio144570, AudioItem audioItem) {
        this.activity = audio144570;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errType) {
        // Only error types -3 and -1 store the returned HTML; all other errors are ignored.
        if (errType == -3 || errType == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
