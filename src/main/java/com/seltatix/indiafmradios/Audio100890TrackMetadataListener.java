package com.seltatix.indiafmradios;

        final class Audio100890TrackMetadataListener implements TrackInfoListener {
          final Audio100890 this$0;
          final AudioItem  val$item;
          
          Audio100890TrackMetadataListener(Audio100890 audio, AudioItem item) {
            this$0 = audio;
            val$item = item;
          }
          
          @Override
          public final void onTrackInfo(TrackMetadata metadata) {
            this$0.removeDialog(3);
            Audio100890.endTrackInfoLookup(this$0);
            this$0.trackInfoTitle = val$item.title;
            // Null metadata gives empty artist, album and year, so values from an earlier item are
            // not shown.
            if (metadata != null) {
              this$0.trackInfoArtist = metadata.artist;
              this$0.trackInfoAlbum = metadata.album;
              this$0.trackInfoYear = metadata.year;
            } else {
              this$0.trackInfoArtist = "";
              this$0.trackInfoAlbum = "";
              this$0.trackInfoYear = "";
            }
            // The shoutcast field is always cleared here. The title and description come from the
            // item, not from the metadata.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Audio100890.resetTrackInfoScroll(this$0);
            // showingTrackInfo is set before showDialog(2) so the dialog is built with the fields
            // filled above.
            this$0.showingTrackInfo = true;
            Audio100890.beforeShowingTrackInfo(this$0);
            this$0.showDialog(2);
          }
        }
