/*
 * A Runnable that shows the track-info dialog using only the item's title and description,
 * blanking artist, album, year and Shoutcast. Unlike TrackInfoDialogListener, it calls
 * beforeShowingTrackInfo before the fields are set rather than after, and then removes dialog 3
 * and shows dialog 2 the same way.
 */
package com.seltatix.indiafmradios;

final class TrackInfoFallback implements Runnable{

        private final Audio100917 audio;
        private final AudioItem item;
        
        TrackInfoFallback(final Audio100917 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio100917.endTrackInfoLookup(audio);
            Audio100917.beforeShowingTrackInfo(audio);

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio100917.resetTrackInfoScroll(audio);

            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }   
    }
