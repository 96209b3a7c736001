/*
 * StreamInfoTask2 callback for one item: a result is handed with that item to
 * Audio150930.onTrackInfoResult, and the error text of some statuses is kept in lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio150930StreamResultListener implements StreamInfoTask2.ResultListener {

    final Audio150930 audio;

    final AudioItem item;

    Audio150930StreamResultListener(final Audio150930 activity, final AudioItem audioItem) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        Audio150930.onTrackInfoResult(audio, item, trackInfo);
    }
    @Override
    public final void onError(final String html, final int status) {
        // Only statuses -3 and -1 keep the HTML. Other errors are ignored and do not clear a
        // previous value.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = html;
        }
    }
}
