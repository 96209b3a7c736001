/*
 * Fills and opens track info dialog 2 of an Audio100948 activity from a metadata lookup.
 * onTrackInfo ends the lookup and takes title and description from the item. It takes artist,
 * album and year from the metadata, or blanks them when the result is null. The stream status is
 * cleared and scrolling reset before the dialog opens.
 */
package com.seltatix.indiafmradios;

final class Audio100948TrackMetadataListener implements TrackInfoListener
{
	final Audio100948 activity;
	final AudioItem item;
	
	Audio100948TrackMetadataListener(Audio100948 audio, AudioItem audioitem)
	{
		this.activity = audio;
		this.item = audioitem;
	}
	
	@Override
	public void onTrackInfo(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before dialog 2 is shown, so both are never displayed together.
		this.activity.removeDialog(3);
		Audio100948.endTrackInfoLookup(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result blanks the three fields, so nothing from an earlier track remains.
		if (trackmetadata != null)
		{
			this.activity.trackInfoArtist = trackmetadata.artist;
			this.activity.trackInfoAlbum = trackmetadata.album;
			this.activity.trackInfoYear = trackmetadata.year;
		} else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio100948.resetTrackInfoScroll(this.activity);
		// The flag is set before showDialog, so the dialog is already marked as shown when it
		// opens.
		this.activity.showingTrackInfo = true;
		Audio100948.beforeShowingTrackInfo(this.activity);
		this.activity.showDialog(2);
	}
}
