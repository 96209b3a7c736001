/*
 * StreamInfoTask2 callback for one request. A result is passed with the bound item to
 * Audio147272.applyStreamInfo, and the text of a -3 or -1 error is kept in the activity's
 * errorMessage.
 */
package com.seltatix.indiafmradios;

/**
 * Bound to a single item, so the stream info is applied to the item that requested it.
 */
final class Audio147272StreamResultListener implements StreamInfoTask2.ResultListener {
    final Audio147272 activity;
    final AudioItem item;

    Audio147272StreamResultListener(Audio147272 audio147272, AudioItem audioItem) {
        this.activity = audio147272;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo streamInfo) {
        Audio147272.applyStreamInfo(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onError(String error, int errorType) {
        // Only these two error types keep the message. All others are ignored.
        if (errorType == -3 || errorType == -1) {
            // A later matching error overwrites the stored text, and any other type leaves it
            // unchanged.
            this.activity.errorMessage = error;
        }
    }
}
