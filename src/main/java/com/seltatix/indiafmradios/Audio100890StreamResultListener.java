/*
 * Callback for a StreamInfoTask2 lookup on one Audio100890 item: results are forwarded with that
 * item to Audio100890.onTrackInfoResult, and errors are filtered by code.
 */
package com.seltatix.indiafmradios;

        final class Audio100890StreamResultListener implements StreamInfoTask2.ResultListener {
          final Audio100890 activity;
          final AudioItem  item;
          
          Audio100890StreamResultListener(Audio100890 audio, AudioItem item) {
            activity = audio;
            this.item = item;
          }
          
          @Override
          public final void onResult(TrackInfo trackInfo) {
            // The item captured at construction goes along, which keeps the result tied to the row
            // that started this lookup.
            Audio100890.onTrackInfoResult(activity, item, trackInfo);
          }
          
          @Override
          public final void onError(String html, int code) {
            // Only codes -3 and -1 store the returned html in lastHtml. Other codes leave the
            // previous value unchanged.
            if (code == -3 || code == -1) {
              activity.lastHtml = html;
            }
          }
        }
