/*
 * For Audio100944, opens the track info dialog for an item using only its title and description.
 * First it removes dialog 3, ends the lookup and calls beforeShowingTrackInfo.
 */
package com.seltatix.indiafmradios;

final class Audio100944ShowTrackInfoRunnable implements Runnable {
    final Audio100944 audio;
    final AudioItem item;

    Audio100944ShowTrackInfoRunnable(Audio100944 audio100944, AudioItem item) {
        super();
        audio = audio100944;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as the metadata path, but with no track data: every text field except title
        // and description is cleared.
        audio.removeDialog(3);
        Audio100944.endTrackInfoLookup(audio);
        Audio100944.beforeShowingTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoYear = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll is reset only after every field holds its new value.
        Audio100944.resetTrackInfoScroll(audio);
        // The flag is set just before showDialog(2), so it is already true when the dialog opens.
        audio.showingTrackInfo = true;
        // Dialog 3 is removed first, so the two dialogs are not shown together.
        audio.showDialog(2);
    }
}
