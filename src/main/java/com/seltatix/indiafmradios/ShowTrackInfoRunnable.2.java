/*
 * Fills the track-info fields of an Audio100889 from a single AudioItem and opens dialog 2, after
 * removing dialog 3 and calling endTrackInfoLookup and beforeShowingTrackInfo.
 */
package com.seltatix.indiafmradios;

final class ShowTrackInfoRunnable implements Runnable {
        final Audio100889 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio100889 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Audio100889.endTrackInfoLookup(this.audio);
            Audio100889.beforeShowingTrackInfo(this.audio);
            this.audio.trackInfoTitle = this.item.title;
            // Only title and description come from the item; the other fields are blanked so
            // values from an earlier track do not show.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            Audio100889.resetTrackInfoScroll(this.audio);
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }
