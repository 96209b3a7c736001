/*
 * Bridges the stream info task's callbacks for one item to the activity: a received track info
 * goes to the activity's static result handler.
 */
package com.seltatix.indiafmradios;

final class Audio100917TrackInfoResultListener implements
            StreamInfoTask2.ResultListener {

        final Audio100917 audio;
        final AudioItem item;

        Audio100917TrackInfoResultListener(final Audio100917 audio,
                final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReceived(TrackInfo trackInfo) {
            // The item captured at construction is passed along, so the handler knows which entry
            // the info belongs to.
            Audio100917.onTrackInfoResult(audio, item, trackInfo);
        }

        @Override
        public final void onResponseReceived(String html, final int type) {
            // only responses of these two source types are kept
            if (type == -3 ||
                    	type == -1) {
                audio.lastBadHtml = html;
            }
        }
    }
