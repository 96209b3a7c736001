/*
 * Callback for a StreamInfoTask2 lookup of one item: a result goes to
 * Audio100893.onTrackInfoResult paired with the item it was asked for, and some failures leave
 * their text in streamErrorMessage.
 */
package com.seltatix.indiafmradios;

final class Audio100893StreamResultListener
implements StreamInfoTask2.ResultListener {
    final Audio100893 audio;
    final AudioItem item;

    Audio100893StreamResultListener(Audio100893 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo streamInfo) {
        Audio100893.onTrackInfoResult(this.audio, this.item, streamInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; other codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.streamErrorMessage = message;
        }
    }
}
