/*
 * Receives the outcome of a StreamInfoTask2 request: a TrackInfo result goes with the bound item
 * to the activity's static onTrackInfoResult, while an error can only update the activity's
 * streamStatusMessage.
 */
package com.seltatix.indiafmradios;

/**
 * Bound to one AudioItem, so the result is handed on together with the item that requested it.
 */
final class Audioplayer_1590625364_6939e427beStreamResultListener
    implements StreamInfoTask2.ResultListener
{

    final Audioplayer_1590625364_6939e427be outer;
    final AudioItem item;

    Audioplayer_1590625364_6939e427beStreamResultListener(Audioplayer_1590625364_6939e427be outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // The item passed on is the one fixed at construction, whichever item is current when the
        // result arrives.
        Audioplayer_1590625364_6939e427be.onTrackInfoResult(outer, item, trackinfo);
    }

    /**
     * For any other code the earlier streamStatusMessage stays as it was.
     */
    @Override
    public final void onError(String message, int code)
    {
        // only codes -3 and -1 keep their message
        if(code == -3 || code == -1)
            outer.streamStatusMessage = message;
    }
}
