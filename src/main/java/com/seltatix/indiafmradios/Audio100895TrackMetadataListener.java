/*
 * Converts the metadata found for one item into Audio100895's track info fields, then swaps
 * DIALOG_PROGRESS for DIALOG_TRACK_INFO; a null result opens the dialog with blank artist, album
 * and year.
 */
package com.seltatix.indiafmradios;

final class Audio100895TrackMetadataListener
    implements TrackInfoListener
{
    final Audio100895  owner;
	final AudioItem item;

    Audio100895TrackMetadataListener(Audio100895 audio, AudioItem item)
    {
        owner = audio;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(
        TrackMetadata metadata)
    {
        owner.removeDialog(Audio100895.DIALOG_PROGRESS);

        // The reset comes first so no field from an earlier track survives. Title and description
        // always come from the item, never from metadata.
        owner.resetTrackInfoState();
        
        owner.trackInfoTitle = item.title;

        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoFields();

        owner.showingTrackInfo = true;
        // Here the views are refreshed after the fields and flag are set, the reverse of
        // Audio100895ShowTrackInfoRunnable.
        owner.refreshTrackInfoViews();

        owner.showDialog(Audio100895.DIALOG_TRACK_INFO);
    }
}
