/*
 * Listener for a metadata lookup on one Audio100890 item. When metadata arrives, or null does, it
 * removes progress dialog 3, ends the lookup, fills the activity's track info fields from the item
 * and the metadata, and shows dialog 2.
 */
package com.seltatix.indiafmradios;

        final class Audio100890TrackMetadataListener implements TrackInfoListener {
          final Audio100890 activity;
          final AudioItem  item;
          
          Audio100890TrackMetadataListener(Audio100890 audio, AudioItem item) {
            activity = audio;
            this.item = item;
          }
          
          @Override
          public final void onTrackInfo(TrackMetadata metadata) {
            // Removed first, so the progress dialog is gone whether or not metadata arrived.
            activity.removeDialog(3);
            Audio100890.endTrackInfoLookup(activity);
            activity.trackInfoTitle = item.title;
            // Null metadata gives empty artist, album and year, so values from an earlier item are
            // not shown.
            if (metadata != null) {
              activity.trackInfoArtist = metadata.artist;
              activity.trackInfoAlbum = metadata.album;
              activity.trackInfoYear = metadata.year;
            } else {
              activity.trackInfoArtist = "";
              activity.trackInfoAlbum = "";
              activity.trackInfoYear = "";
            }
            // The shoutcast field is always cleared here. The title and description come from the
            // item, not from the metadata.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio100890.resetTrackInfoScroll(activity);
            // showingTrackInfo is set before showDialog(2) so the dialog is built with the fields
            // filled above.
            activity.showingTrackInfo = true;
            // Here beforeShowingTrackInfo runs after the fields and the flag are set, whereas
            // Audio100890ShowTrackInfoRunnable calls it before filling them.
            Audio100890.beforeShowingTrackInfo(activity);
            activity.showDialog(2);
          }
        }
