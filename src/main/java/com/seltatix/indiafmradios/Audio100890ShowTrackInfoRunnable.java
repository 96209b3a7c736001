package com.seltatix.indiafmradios;

        final class Audio100890ShowTrackInfoRunnable implements Runnable {
          final Audio100890 this$0;
          final AudioItem  val$item;
          
          Audio100890ShowTrackInfoRunnable(Audio100890 audio, AudioItem item) {
            this$0 = audio;
            val$item = item;
          }
          
          @Override
          public final void run() {
            // This path has no metadata: only the title and description come from the item, and
            // every other track info field is cleared.
            this$0.removeDialog(3);
            Audio100890.endTrackInfoLookup(this$0);
            Audio100890.beforeShowingTrackInfo(this$0);
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Audio100890.resetTrackInfoScroll(this$0);
            // The flag is set before showDialog(2) so the dialog reads the fields filled above.
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
          }
        }
