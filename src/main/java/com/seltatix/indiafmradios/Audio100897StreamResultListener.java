/*
 * Listener for a StreamInfoTask2 lookup in Audio100897: a result is forwarded to
 * Audio100897.onTrackInfoResult, and a failure may be kept in lastBadHtml.
 */
package com.seltatix.indiafmradios;

/**
 * The item is kept so the result can be matched to the entry it was requested for.
 */
final class Audio100897StreamResultListener implements StreamInfoTask2.ResultListener {
    final Audio100897 owner;
    final AudioItem item;

    Audio100897StreamResultListener(Audio100897 audio1004, AudioItem audioitem) {
        owner = audio1004;
        item = audioitem;
    }

    @Override
    public final void onResult (TrackInfo trackinfo) {
        // The owner is passed explicitly because onTrackInfoResult is called as a static method of
        // Audio100897.
        Audio100897.onTrackInfoResult(owner, item, trackinfo);
    }

    @Override
    public final void onError (String s, int i) {
        // Only codes -3 and -1 keep the failure string; other failures are dropped.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
