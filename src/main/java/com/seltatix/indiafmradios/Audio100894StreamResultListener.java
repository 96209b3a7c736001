/*
 * Listener handed to a StreamInfoTask2 for one item of Audio100894: results are forwarded to
 * Audio100894.onTrackInfoResult, while failures can only touch lastFailedUrl.
 */
package com.seltatix.indiafmradios;

    final class Audio100894StreamResultListener implements StreamInfoTask2.ResultListener {

        final Audio100894 audio;
        final AudioItem item;

        /**
         * The item is fixed at construction, so a late result is still matched to the entry it was
         * requested for.
         */
        Audio100894StreamResultListener(Audio100894 player, AudioItem item) {
            audio = player;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo) {
            // The result is passed on together with the item it was requested for.
            Audio100894.onTrackInfoResult(audio, item, trackInfo);
        }

        @Override
        public final void onError(String streamUrl, int status) {
            // The URL is recorded as the last failure only for codes -3 and -1; other errors are
            // dropped.
            if(status == -3 || status == -1)
                audio.lastFailedUrl = streamUrl;
        }
    }
