/*
 * Runnable that opens the Audio100911 track info dialog for one captured item without tags. After
 * dialog 3 is removed, it switches to the full-screen track display and calls
 * open_current_audio_file. It then fills the fields, hides the video, sets the flag and shows
 * dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100911ShowTrackInfoRunnable implements Runnable
{
    final  Audio100911 activity;

    final AudioItem item;

    Audio100911ShowTrackInfoRunnable(final Audio100911 parent, final AudioItem item)
    {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // The same fields as Audio100911TrackMetadataListener are filled, but from the item alone. Artist, album,
        // year and Shoutcast are always empty here.
        this.activity.removeDialog(Audio100911.DIALOG_PROGRESS);
        this.activity.setFullScreenTrackDisplay();
        // open_current_audio_file runs here before any field is set. The metadata listener calls
        // it only after setting showingTrackInfo.
        this.activity.open_current_audio_file();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.hideVideo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio100911.DIALOG_TRACK_INFO);
    }
}
