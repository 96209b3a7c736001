package com.seltatix.indiafmradios;

final class Audio100944$18 implements Runnable {
    final Audio100944 audio;
    final AudioItem item;

    Audio100944$18(Audio100944 audio100944, AudioItem item) {
        super();
        audio = audio100944;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as the metadata path, but with no track data: every text field except name
        // and url is cleared.
        audio.removeDialog(3);
        Audio100944.access$5300(audio);
        Audio100944.access$5500(audio);
        audio.infoName = item.name;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoUrl = item.url;
        Audio100944.access$5100(audio);
        audio.infoReady = true;
        // Dialog 3 is removed first, so the two dialogs are not shown together.
        audio.showDialog(2);
    }
}
