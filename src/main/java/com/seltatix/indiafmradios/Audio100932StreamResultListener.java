/*
 * Callback for one item's stream-info download. Results go straight to the activity's static
 * onTrackInfoResult together with the item, and errors only record their text in lastBadHtml.
 */
package com.seltatix.indiafmradios;

/**
 * Handles results of a live stream info download for one item.
 */
final class Audio100932StreamResultListener implements StreamInfoTask2.ResultListener
{

    final Audio100932 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo streaminfo)
    {
        // No null check is made; the result is passed on exactly as received.
        Audio100932.onTrackInfoResult(activity, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }

    Audio100932StreamResultListener(Audio100932 audio100932, AudioItem audioitem)
    {
        activity = audio100932;
        item = audioitem;
    }
}
