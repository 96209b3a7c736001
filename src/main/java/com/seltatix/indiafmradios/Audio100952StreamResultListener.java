/*
 * Connects a StreamInfoTask2 lookup to an Audio100952 activity. A result goes to the static
 * onTrackInfoResult together with the item kept at construction. An error can leave its message in
 * the activity's lastBadHtml field. The listener holds no other state.
 */
package com.seltatix.indiafmradios;

// Referenced classes of package com.seltatix.indiafmradios:
//            Audio100952, AudioItem

final class Audio100952StreamResultListener implements StreamInfoTask2.ResultListener {

    /**
     * Keeps the activity and the item that this lookup was started for.
     */
    Audio100952StreamResultListener(Audio100952 audio100952, AudioItem audioitem) {
        activity = audio100952;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Passes the result on together with the item this listener was created for.
        Audio100952.onTrackInfoResult(activity, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Other codes are ignored.
        if (code == -3 || code == -1)
            activity.lastBadHtml = message;
    }

    final Audio100952 activity;
    final AudioItem item;
}
