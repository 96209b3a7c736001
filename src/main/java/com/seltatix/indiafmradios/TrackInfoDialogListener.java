/*
 * Receives a track-info lookup result and fills the Audio100917 activity's track-info fields from
 * the item and the metadata, then removes dialog 3 and shows dialog 2. Title and description
 * always come from the item; artist, album and year come from the metadata, and the Shoutcast
 * field is always emptied.
 */
package com.seltatix.indiafmradios;

final class TrackInfoDialogListener implements
            TrackInfoListener {

        private final Audio100917 audio;
        private final AudioItem item;

        TrackInfoDialogListener(final Audio100917 audio,
                final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            audio.removeDialog(3);
            Audio100917.endTrackInfoLookup(audio);

            audio.trackInfoTitle = item.title;
            // Without metadata the fields are blanked so values from an earlier lookup do not
            // carry over.
            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio100917.resetTrackInfoScroll(audio);

            audio.showingTrackInfo = true;
            Audio100917.beforeShowingTrackInfo(audio);
            audio.showDialog(2);
        }
    }
