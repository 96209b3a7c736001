/*
 * Adapts StreamInfoTask2 callbacks to an Audio100909 activity. A result is passed, with the item
 * captured at construction, to updateShowAttributes. An error can leave its message in the
 * activity's streamError field.
 */
package com.seltatix.indiafmradios;

final class Audio100909StreamResultListener implements StreamInfoTask2.ResultListener
{
    final Audio100909 audio;
    final AudioItem item;

    Audio100909StreamResultListener(Audio100909 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String errorMessage, int http_status)
    {
        // Only codes -3 and -1 store the message in streamError; any other code leaves it
        // unchanged.
        if (http_status == -3 || http_status == -1)
            audio.streamError = errorMessage;
    }

    @Override
    public final void onResult(TrackInfo streamInfo)
    {
        audio.updateShowAttributes(item, streamInfo);
    }
}
