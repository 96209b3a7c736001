/*
 * Receives a lookup result for one item, closes dialog 3 and stops the track info timer. It copies
 * artist, album and year from the result, or blanks them on null, then populates and shows dialog
 * 2.
 */
package com.seltatix.indiafmradios;

final class Audio100915TrackInfoCallback implements InfoCallback {

    private final Audio100915 audio;
    
    private final AudioItem item;
    
    Audio100915TrackInfoCallback(Audio100915 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.
            removeDialog(3);
        audio.
            stopTrackInfoTimer();
        audio.
            trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.
            populateTrackInfo();
        audio.showingTrackInfo = true;
        // Unlike Audio100915ShowTrackInfoRunnable, setUpDialog runs here after populateTrackInfo
        // rather than before it.
        audio.
            setUpDialog();
        audio.
            showDialog(2);
    }
    
}
