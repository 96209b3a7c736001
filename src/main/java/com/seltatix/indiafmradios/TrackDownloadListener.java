/*
 * Receives the outcome of a StreamInfoTask2 request for one AudioItem and passes successful track
 * info to Audio100915.showTrackInfo. For response codes -1 or -3 it keeps the returned HTML in
 * audio.lastHtml, and other errors are dropped.
 */
package com.seltatix.indiafmradios;

final class TrackDownloadListener implements StreamInfoTask2.ResultListener {

    private final Audio100915 audio;
    
    private final AudioItem item;
    
    TrackDownloadListener(Audio100915 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo streamInfo) {
        audio.
            showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 ||
                responseCode == -1) {
            audio.lastHtml = html;
        }
    }
}
