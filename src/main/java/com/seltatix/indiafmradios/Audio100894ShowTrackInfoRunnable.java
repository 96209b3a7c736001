/*
 * Runnable posted to Audio100894 when no metadata can be used for an item: it closes progress
 * dialog 3 and opens track info dialog 2 holding only the item's title and description.
 */
package com.seltatix.indiafmradios;

    final class Audio100894ShowTrackInfoRunnable implements Runnable {

        final Audio100894 audio;
        final AudioItem item;

        Audio100894ShowTrackInfoRunnable(Audio100894 player, AudioItem item) {
            audio = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same outcome as with metadata, but artist, album, year and shoutcast are always
            // blank. beforeShowingTrackInfo runs here before the fields are set, not after as in
            // Audio100894TrackMetadataListener.
            audio.removeDialog(3);
            Audio100894.endTrackInfoLookup(audio);
            Audio100894.beforeShowingTrackInfo(audio);

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio100894.resetTrackInfoScroll(audio);
            // Set before showDialog(2), so the flag already reads true while the dialog is built.
            audio.showingTrackInfo = true;

            audio.showDialog(2);
        }
    }
