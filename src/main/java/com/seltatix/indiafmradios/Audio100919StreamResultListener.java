/*
 * Connects a stream info request for one item back to Audio100919. A result is passed with the
 * stored item to handleTrackInfo, and an error may record the response on the activity.
 */
package com.seltatix.indiafmradios;

// Listener for the stream info request.
final class Audio100919StreamResultListener implements StreamInfoTask2.ResultListener
{
    final Audio100919 audio;
    final AudioItem item;

    Audio100919StreamResultListener(Audio100919 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    } // end Audio100919StreamResultListener()

    @Override
    public final void onResult(TrackInfo ti) {
        // The item is the one captured at construction, not whatever is current when the result
        // arrives.
        audio.handleTrackInfo(item, ti);
    } // end streamInfoRequestCompleted()

    /**
     * Only positions -3 and -1 keep the response in lastBadHtml. Other failure positions are
     * ignored.
     */
    @Override
    public final void onError(String response, int position) {
        // Any earlier value in lastBadHtml is overwritten.
        if (position == -3 || position == -1) {
            // Keep the response for these error codes.
            audio.lastBadHtml = response;
        } // end if error occurred
    } // end streamInfoRequestFailed()
}
