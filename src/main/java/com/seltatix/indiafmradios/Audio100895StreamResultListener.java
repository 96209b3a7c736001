/*
 * Listener for a StreamInfoTask2 lookup on one item of Audio100895: onResult forwards the info
 * with that item to Audio100895.onTrackInfoResult, and onError may keep the failed text in
 * lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100895StreamResultListener
    implements StreamInfoTask2.ResultListener
{
    final Audio100895  owner;
	final AudioItem item;

    Audio100895StreamResultListener(Audio100895 audio, AudioItem item)
    {
        owner = audio;
		this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info)
    {
        // The stored item pairs the result with the entry it was requested for.
        Audio100895.onTrackInfoResult(owner, item, info);
    }

    /**
     * Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes leave the previously stored
     * value untouched.
     */
    @Override
    public final void onError(String htmlContent, int errcode)
    {
        switch (errcode) {
        case -3:
        case -1:
            owner.lastBadHtml = htmlContent;
            break;
        default:
            break;
        }
    }
}
