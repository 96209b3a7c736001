/*
 * Handles a metadata lookup result for one item: it closes dialog 3 and resets the activity's
 * track info. It then fills the title and description from the item and the artist, album and year
 * from the metadata, and opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100899TrackMetadataListener implements TrackInfoListener {
      final Audio100899 audio;
      final AudioItem item;

      Audio100899TrackMetadataListener(Audio100899 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
      }

      @Override
      public final void onMetadata(TrackMetadata metadata) {

          audio.removeDialog(3);
          audio.resetTrackInfo();
          audio.trackInfoTitle = this.item.title;
          
          if (metadata!=null) {
              //Retrieve the artist name.
              audio.trackInfoArtist = metadata.artist;
              audio.trackInfoAlbum = metadata.album;
              audio.trackInfoYear = metadata.year;
          }
          else{
              //No metadata is available
              audio.trackInfoArtist = "";
              audio.trackInfoAlbum = "";
              audio.trackInfoYear = "";
          }
          
          // The shoutcast field is cleared on both paths, so a value from an earlier track does
          // not carry over.
          audio.trackInfoShoutcast = "";
          
          audio.trackInfoDescription = this.item.description;
          
          audio.returnFromTrackInfo();
          audio.showingTrackInfo = true;
          audio.formatTrackInfo();
          audio.showDialog(2);
      }
  };
