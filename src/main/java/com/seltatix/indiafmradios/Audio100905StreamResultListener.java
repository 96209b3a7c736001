/*
 * Adapts StreamInfoTask2's callbacks for Audio100905: a result goes to the static
 * Audio100905.onTrackInfoResult together with the captured item, and an error may change the
 * activity's streamMessage.
 */
package com.seltatix.indiafmradios;

/**
 * Ties the result of a stream info lookup to the item it was started for.
 */
final class Audio100905StreamResultListener implements StreamInfoTask2.ResultListener {
    final AudioItem item;
    final Audio100905 activity;

    Audio100905StreamResultListener(Audio100905 audio100905, AudioItem aItem) {
        this.activity = audio100905;
        this.item = aItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        // The item fixed at construction is passed, not whatever the activity shows when the
        // result arrives.
        Audio100905.onTrackInfoResult(this.activity, this.item, info);
    }

    @Override
    public final void onError(String str, int i) {
        // only codes -3 and -1 keep their message
        if (i == -3 || i == -1) {
            // Any other code leaves the previous streamMessage in place.
            this.activity.streamMessage = str;
        }
    }
}
