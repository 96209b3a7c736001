/*
 * Shows dialog 2 for an item without any looked-up tags. It closes dialog 3, stops the track info
 * timer and sets up the dialog, then fills only the title and description from the item and blanks
 * the other fields.
 */
package com.seltatix.indiafmradios;

final class Audio100915ShowTrackInfoRunnable implements Runnable {

    private final Audio100915 audio;
    
    private final AudioItem item;
    
    Audio100915ShowTrackInfoRunnable(Audio100915 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.
            removeDialog(3);
        audio.
            stopTrackInfoTimer();
        audio.
            setUpDialog();
        audio.
            trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.
            populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.
            showDialog(2);
    }
    
}
