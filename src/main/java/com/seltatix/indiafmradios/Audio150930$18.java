package com.seltatix.indiafmradios;

final class Audio150930$18 implements Runnable {

    final Audio150930 audio;

    final AudioItem item;

    Audio150930$18(final Audio150930 activity, final AudioItem audioItem) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the metadata listener with null metadata, except that the view is updated before
        // the fields are set.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.updateTrackInfoView();
        audio.trackInfoTitle = item.title;
        // No tag data is available on this path, so all tag fields are blank.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fillTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
