package com.seltatix.indiafmradios;

final class Audio100909$16 implements LiveStreamInfoTask.DownloadListener
{
    final Audio100909 audio;
    final AudioItem item;

    Audio100909$16(Audio100909 activity, AudioItem audioItem)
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
    public final void onSuccess(StreamInfo streamInfo)
    {
        audio.updateShowAttributes(item, streamInfo);
    }
}
