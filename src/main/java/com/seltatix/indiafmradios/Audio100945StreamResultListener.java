/*
 * Connects a StreamInfoTask2 lookup to an Audio100945 activity. A result goes to showTrackInfo
 * together with the item given at construction. An error can leave the returned HTML in
 * lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100945StreamResultListener implements StreamInfoTask2.ResultListener
{

    Audio100945StreamResultListener(Audio100945 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo ti)
    {
        owner.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML. All other errors are dropped.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }

    final Audio100945 owner;
    final AudioItem item;
}
