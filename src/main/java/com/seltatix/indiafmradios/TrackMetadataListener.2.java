/*
 * Callback that fills the activity's track-info fields when a metadata lookup for an item returns,
 * then opens dialog 2; the title and description always come from the item, and artist, album and
 * year come from the metadata when there is any.
 */
package com.seltatix.indiafmradios;

final class TrackMetadataListener
implements TrackInfoListener {
	final Audio100889 activity;
	final AudioItem item;
	
	TrackMetadataListener(final Audio100889 handle,
			final AudioItem item) {
		this.activity = handle;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata withMetadata) {
		// Dismiss progress bar area.
		activity.removeDialog(3);
	
		Audio100889.endTrackInfoLookup(activity);
		
		activity.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left blank.
		if (withMetadata != null) {
			activity.trackInfoArtist = withMetadata.artist;
			activity.trackInfoAlbum = withMetadata.album;
			activity.trackInfoYear = withMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio100889.resetTrackInfoScroll(activity);
		
		activity.showingTrackInfo = true;
		
		// Finally, start dialog.
		Audio100889.beforeShowingTrackInfo(activity);
		activity.showDialog(2);
	}
}
