/*
 * Runnable that swaps an Audio100890 activity from progress dialog 3 to track info dialog 2 for
 * one item that has no looked-up metadata, so the dialog shows only the item's title and
 * description.
 */
package com.seltatix.indiafmradios;

        final class Audio100890ShowTrackInfoRunnable implements Runnable {
          final Audio100890 activity;
          final AudioItem  item;
          
          Audio100890ShowTrackInfoRunnable(Audio100890 audio, AudioItem item) {
            activity = audio;
            this.item = item;
          }
          
          @Override
          public final void run() {
            // This path has no metadata: only the title and description come from the item, and
            // every other track info field is cleared.
            activity.removeDialog(3);
            Audio100890.endTrackInfoLookup(activity);
            Audio100890.beforeShowingTrackInfo(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio100890.resetTrackInfoScroll(activity);
            // The flag is set before showDialog(2) so the dialog reads the fields filled above.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
          }
        }
