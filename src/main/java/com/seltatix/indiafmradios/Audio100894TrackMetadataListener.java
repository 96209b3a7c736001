/*
 * Turns the metadata found for one item into Audio100894's track info fields and switches from
 * progress dialog 3 to track info dialog 2; a null result still opens the dialog.
 */
package com.seltatix.indiafmradios;

    final class Audio100894TrackMetadataListener implements TrackInfoListener {

        final Audio100894 audio;
        final AudioItem item;

        Audio100894TrackMetadataListener(Audio100894 player, AudioItem item) {
            audio = player;
            this.item = item;
        }


        @Override
        public final void onTrackInfo(TrackMetadata m) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            audio.removeDialog(3);
            Audio100894.endTrackInfoLookup(audio);

            audio.trackInfoTitle = item.title;

            // Null metadata blanks artist, album and year, so values from an earlier track are not
            // shown.
            if(m != null) {
                audio.trackInfoArtist = m.artist;
                audio.trackInfoAlbum = m.album;
                audio.trackInfoYear = m.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The Shoutcast status field is cleared on this path whatever the metadata holds.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio100894.resetTrackInfoScroll(audio);
            // Set before showDialog(2) so the dialog sees the flag already true when it is built.
            audio.showingTrackInfo = true;

            Audio100894.beforeShowingTrackInfo(audio);

            audio.showDialog(2);
        }
    }
