/*
 * A Runnable posted to the owning Audio100893 screen that replaces progress dialog 3 with track
 * info dialog 2, filled from the AudioItem alone rather than from any fetched metadata.
 */
package com.seltatix.indiafmradios;

final class Audio100893ShowTrackInfoRunnable
implements Runnable {
    final Audio100893 audio;
    final AudioItem item;

    Audio100893ShowTrackInfoRunnable(Audio100893 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's own title and description; all track fields are set to
     * empty strings.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio100893.endTrackInfoLookup(this.audio);
        Audio100893.beforeShowingTrackInfo(this.audio);
        this.audio.infoItemTitle = this.item.title;
        this.audio.infoTitle = "";
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoComment = "";
        this.audio.infoItemDescription = this.item.description;
        Audio100893.resetTrackInfoScroll(this.audio);
        // Set before showDialog(2), so the owner already sees the flag as true while the dialog is
        // being built.
        this.audio.infoDialogShown = true;
        this.audio.showDialog(2);
    }
}
