package com.seltatix.indiafmradios;

final class Audio100944$17 implements TrackInfoListener {
    final Audio100944 audio;
    final AudioItem item;

    Audio100944$17(Audio100944 audio100944, AudioItem item) {
        super();
        audio = audio100944;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio100944.access$5300(audio);
        audio.infoName = item.name;
        // Null metadata clears title, artist and album, so no values from a previous item carry
        // over.
        if (trackMetadata != null) {
            audio.infoTitle = trackMetadata.title;
            audio.infoArtist = trackMetadata.artist;
            audio.infoAlbum = trackMetadata.album;
        } else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        // Genre is always cleared because the metadata supplies none.
        audio.infoGenre = "";
        audio.infoUrl = item.url;
        // Every info field is assigned before infoReady is set and dialog 2 is shown.
        Audio100944.access$5100(audio);
        audio.infoReady = true;
        Audio100944.access$5500(audio);
        audio.showDialog(2);
    }
}
