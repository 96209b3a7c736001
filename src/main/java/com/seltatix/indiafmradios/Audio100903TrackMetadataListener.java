/*
 * Turns tag metadata for one AudioItem into the owner's track-info fields and then opens dialog 2.
 * Title and description come from the item, artist, album and year from the metadata, and the
 * stream field is always blanked. The lookup is ended and dialog 3 is removed first, so the
 * progress dialog is gone before the result dialog opens.
 */
package com.seltatix.indiafmradios;

final class Audio100903TrackMetadataListener implements TrackInfoListener {
	final Audio100903 owner;
	final AudioItem item;
	
	Audio100903TrackMetadataListener(Audio100903 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Close the loading dialog
		owner.removeDialog(3);
		Audio100903.endTrackInfoLookup(owner);
		owner.trackInfoTitle = item.title;

		// A null trackInfo blanks artist, album and year so values from the previous selection
		// never show.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio100903.resetTrackInfoScroll(owner);
		// Every selected field is filled in before showDialog(2), so the dialog opens with this
		// item's data.
		owner.showingTrackInfo = true;

		Audio100903.beforeShowingTrackInfo(owner);
		// Show the selected item dialog
		owner.showDialog(2);
	}
}
