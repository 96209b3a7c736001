/*
 * Forwards each StreamInfoTask2 result, together with its AudioItem, to Audio100899.showTrackInfo.
 */
package com.seltatix.indiafmradios;

  final class TrackInfoDownloadListener implements StreamInfoTask2.ResultListener {
      final Audio100899 audio;
      final AudioItem item;

      TrackInfoDownloadListener(Audio100899 audio, AudioItem item){

          this.audio = audio;
          this.item = item;

      }

      @Override
      public final void onResult(TrackInfo trackInfo){
          audio.showTrackInfo(item, trackInfo);
      }
      
      @Override
      public final void onError(String string, int resultCode) {
          switch(resultCode) {
              // Codes -3 and -1 keep the error string in lastHtml; -2 and any other code are
              // ignored.
              case -3:
              case -1:
                  this.audio.lastHtml = string;
                  return;
              case -2:
              default:
          }
      }
  };
