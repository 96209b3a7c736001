/*
 * Stream info listener for Audio100944, bound to one item. Results go to the static
 * onTrackInfoResult, and only some error statuses are kept in lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100944StreamResultListener implements StreamInfoTask2.ResultListener {
    final Audio100944 audio;
    final AudioItem item;

    Audio100944StreamResultListener(Audio100944 audio100944, AudioItem item) {
        super();
        audio = audio100944;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Hands the track info to the outer instance together with the captured item.
        Audio100944.onTrackInfoResult(audio, item, trackInfo);
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -3 and -1 record the error text; all other values are ignored.
        if ((status == -3) || (status == -1)) {
            // This replaces any error text stored earlier.
            audio.lastBadHtml = error;
        }
    }
}
