/*
 * Used when no metadata is available for an item: run swaps DIALOG_PROGRESS for DIALOG_TRACK_INFO,
 * blanking artist, album, year and Shoutcast so values from an earlier track cannot remain.
 */
package com.seltatix.indiafmradios;

// Shows the track info dialog with the item's own title and description
final class Audio100895ShowTrackInfoRunnable
    implements Runnable
{
    final Audio100895 owner;
	final AudioItem item;

    Audio100895ShowTrackInfoRunnable(Audio100895 audio, AudioItem item)
    {
        owner = audio;
		this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio100895.DIALOG_PROGRESS);

        owner.resetTrackInfoState();
        
        // Unlike Audio100895TrackMetadataListener, the views are refreshed right after the
        // reset, before the new fields and showingTrackInfo are set.
        owner.refreshTrackInfoViews();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Called after every field is set, so it works from the new values.
        owner.updateTrackInfoFields();

        // Set just before showDialog so the flag is true while the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio100895.DIALOG_TRACK_INFO);
    }
}
