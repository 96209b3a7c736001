/*
 * Shows Audio100919's track info dialog for one item from the item alone. It closes dialog 3,
 * calls reEnableListeners and disableChoicesMenuInputs, blanks every looked-up field including
 * shoutcast and marks the dialog as showing.
 */
package com.seltatix.indiafmradios;

final class Audio100919ShowTrackInfoRunnable implements Runnable
{
    final Audio100919 audio;
    final AudioItem item;
    Audio100919ShowTrackInfoRunnable(Audio100919 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    } // end Audio100919ShowTrackInfoRunnable()

    @Override
    public final void run() {
        // Same display as a successful metadata lookup, but with artist, album and year left
        // empty.
        audio.removeDialog(3);
        audio.reEnableListeners();
        // Here disableChoicesMenuInputs runs before the fields are filled, while the metadata
        // listener calls it after them.
        audio.disableChoicesMenuInputs();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setIncludeySpaceBeforeTrackInfoShoutcast();
        audio.showingTrackInfo = true;
        // Every track info field is set before the dialog is shown.
        audio.showDialog(2);
    } // end run()
}
