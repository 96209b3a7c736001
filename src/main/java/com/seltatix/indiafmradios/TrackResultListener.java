/*
 * Passes stream-info results for one AudioItem to an Audio100955: a result goes to showTrackInfo,
 * and errors coded -3 or -1 store their string in lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class TrackResultListener implements StreamInfoTask2.ResultListener {
    final AudioItem item;
    final Audio100955 outer;

    TrackResultListener(Audio100955 audio100955, AudioItem audioitem) {
        outer = audio100955;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other error code is ignored, so lastBadHtml keeps its previous value.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
