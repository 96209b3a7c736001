/*
 * Builds the Audio100906 track-info dialog from a metadata result for one item. It closes dialog
 * 3, ends the lookup, and takes the title and description from the item. Artist, album and year
 * come from the metadata, or are blanked when it is null, and then dialog 2 is shown.
 */
package com.seltatix.indiafmradios;

final class Audio100906TrackMetadataListener implements TrackInfoListener {

	final Audio100906 activity;

	final AudioItem item;


	Audio100906TrackMetadataListener(Audio100906 audio100906, AudioItem audioitem) {
		activity = audio100906;
		item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata) {
		activity.removeDialog(3);
		Audio100906.endTrackInfoLookup(activity);
		activity.trackInfoTitle = item.title;
		if(trackmetadata != null) {
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared so a comment from a previously shown track does not carry over.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio100906.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio100906.beforeShowingTrackInfo(activity);
		activity.showDialog(2);
	}
}
