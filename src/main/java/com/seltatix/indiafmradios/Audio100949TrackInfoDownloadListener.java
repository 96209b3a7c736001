/*
 * Passes a successful result to showTrackInfo, together with the item fixed at construction. On
 * failure it keeps the given string in failedStreamUrl, but only for codes -3 and -1.
 */
package com.seltatix.indiafmradios;

final class Audio100949TrackInfoDownloadListener implements StreamInfoTask2.ResultListener
{
    final Audio100949 activity;
    final AudioItem audioItem;

    Audio100949TrackInfoDownloadListener(Audio100949 activity, AudioItem audioitem)
    {
        super();
        this.activity = activity;
        this.audioItem = audioitem;
    }

    @Override
    public final void onFailure(String streamUrl, int errCode)
    {
        switch (errCode)
        {
        // Any other code returns without touching failedStreamUrl.
        default:
            return;

        case -3:
        case -1:
            activity.failedStreamUrl = streamUrl;
            break;
        }
    }

    @Override
    public final void onSuccess(TrackInfo trackinfo)
    {
        activity.showTrackInfo(audioItem, trackinfo);
    }
}
