/*
 * Metadata callback for one item on Audio100943. It closes dialog 3, ends the lookup, and fills
 * the fields from the item and the metadata. Then it resets the scroll and opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100943TrackMetadataListener implements TrackInfoListener
{
	final Audio100943 owner;
	final AudioItem item;

	Audio100943TrackMetadataListener(Audio100943 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata)
	{
		owner.removeDialog(3);
		Audio100943.endTrackInfoLookup(owner);
		owner.trackInfoTitle = item.title;
		// Missing metadata becomes empty strings, so the dialog never gets null artist, album or
		// year. Title and description always come from the item.
		if (trackMetadata != null)
		{
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio100943.resetTrackInfoScroll(owner);
		// Set before showDialog(2) opens the dialog.
		owner.showingTrackInfo = true;
        // This is called after the fields are filled. The no-metadata runnable calls it before
        // filling them.
        Audio100943.beforeShowingTrackInfo(owner);
        owner.showDialog(2);
	}
}
