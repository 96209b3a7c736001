/*
 * Forwards a StreamInfoTask2 result for one Audio100892 item to Audio100892.showTrackInfo, and
 * keeps the raw html for two of the error codes.
 */
package com.seltatix.indiafmradios;

/**
 * Shows the track info for one item through the outer activity once the stream info lookup
 * finishes.
 */
final class Audio100892StreamResultListener implements StreamInfoTask2.ResultListener {
    final Audio100892 outer;
    final AudioItem item;


    Audio100892StreamResultListener(final Audio100892 audio100892, final AudioItem audioitem) {
        outer = audio100892;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        // The item given at construction goes along, so the result belongs to the row that started
        // the lookup.
        Audio100892.showTrackInfo(outer, item, trackinfo);
    }

    // Keeps the raw response for the error codes -3 and -1.
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            // Any other error code leaves lastBadHtml unchanged.
            outer.lastBadHtml = s;
        }
    }
}
