package com.seltatix.indiafmradios;

final class ShowTrackInfoRunnable implements Runnable {
        final Audio100899 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio100899 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows only the item's own title and description, with every other field cleared.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            // Unlike TrackMetadataListener, formatTrackInfo runs here before the fields are
            // filled.
            this.audio.formatTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.returnFromTrackInfo();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }
