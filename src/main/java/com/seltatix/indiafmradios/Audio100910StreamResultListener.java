/*
 * Forwards StreamInfoTask2 outcomes for one captured AudioItem to an Audio100910 activity. A
 * result goes to the static onTrackInfoResult together with the item. Some errors leave their HTML
 * in lastBadHtml.
 */
package com.seltatix.indiafmradios;

final class Audio100910StreamResultListener implements StreamInfoTask2.ResultListener
{
    final Audio100910 activity;
    final AudioItem item;

    Audio100910StreamResultListener(Audio100910 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        Audio100910.onTrackInfoResult(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the response HTML; errors with any other code are dropped.
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = html;
    }
}
