/*
 * Fills the Audio100910 track info fields from a metadata result for one captured item, then opens
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * metadata, or are blanked when it is null, and the Shoutcast field is cleared. The lookup is
 * ended and the scroll reset before the flag is set and the dialog shown.
 */
package com.seltatix.indiafmradios;

final class Audio100910TrackMetadataListener implements TrackInfoListener
{
    final Audio100910 activity;
    final AudioItem item;

    Audio100910TrackMetadataListener(Audio100910 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio100910.endTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null)
        {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        }
        else
        {
            // Cleared on null metadata so values from an earlier track do not remain on screen.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared on this path, with or without metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio100910.resetTrackInfoScroll(this.activity);
        // Set before showDialog so the flag is already true when dialog 2 opens.
        this.activity.showingTrackInfo = true;
        // beforeShowingTrackInfo runs after showingTrackInfo is set and just before showDialog,
        // which is the reverse of its place in the runnable.
        Audio100910.beforeShowingTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
