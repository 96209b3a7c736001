/*
 * Copies a metadata result for one captured item into the Audio100911 track info fields and opens
 * dialog 2. It removes the progress dialog, switches to the full-screen track display, fills the
 * fields, clears the Shoutcast text, hides the video and sets showingTrackInfo. It then calls
 * open_current_audio_file right before the dialog is shown.
 */
package com.seltatix.indiafmradios;

final class Audio100911TrackMetadataListener implements TrackInfoListener
{
    final  Audio100911 activity;
    final AudioItem item;

    Audio100911TrackMetadataListener(final Audio100911 parent, final AudioItem item)
    {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata info)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.activity.removeDialog(Audio100911.DIALOG_PROGRESS);
        this.activity.setFullScreenTrackDisplay();
        this.activity.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, never null. Title and
        // description always come from the item.
        if (info != null)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.hideVideo();
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this.activity.showingTrackInfo = true;
        // open_current_audio_file comes after the fields and the flag are set. The runnable calls
        // it before setting them.
        this.activity.open_current_audio_file();
        this.activity.showDialog(Audio100911.DIALOG_TRACK_INFO);
    }
}
