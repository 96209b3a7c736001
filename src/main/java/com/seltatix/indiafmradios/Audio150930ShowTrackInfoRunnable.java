package com.seltatix.indiafmradios;

final class Audio150930ShowTrackInfoRunnable implements Runnable {

    final Audio150930 audio;

    final AudioItem item;

    Audio150930ShowTrackInfoRunnable(final Audio150930 activity, final AudioItem audioItem) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the metadata listener with null metadata, except that the view is updated before
        // the fields are set.
        audio.removeDialog(3);
        Audio150930.access$5300(audio);
        Audio150930.access$5500(audio);
        audio.trackInfoTitle = item.title;
        // No tag data is available on this path, so all tag fields are blank.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio150930.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
