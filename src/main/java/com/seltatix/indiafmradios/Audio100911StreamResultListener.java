/*
 * Connects a StreamInfoTask2 request to an Audio100911 activity. onResult passes the captured item
 * and the result to showTrackInfo, and onError keeps the HTML only for some codes.
 */
package com.seltatix.indiafmradios;

/**
 * Reports stream info for the item captured when this listener was created.
 */
final class Audio100911StreamResultListener implements StreamInfoTask2.ResultListener
{
    final  Audio100911 activity;

    final AudioItem item;

    Audio100911StreamResultListener(final Audio100911 parent, final AudioItem item)
    {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo si)
    {
        this.activity.showTrackInfo(this.item, si);
    }

    @Override
    public final void onError(final String html, final int error_code)
    {
        // Only codes -3 and -1 keep the html in lastBadHtml. Other codes are dropped.
        if (error_code == -3 || error_code == -1)
            this.activity.lastBadHtml = html;
    }
}
