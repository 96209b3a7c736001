/*
 * Fills Audio100901's track info fields from the metadata found for one item and swaps progress
 * dialog 3 for track info dialog 2; title and description always come from the item itself.
 */
package com.seltatix.indiafmradios;

final class Audio100901TrackMetadataListener implements TrackInfoListener {
	final Audio100901 owner;
	final AudioItem item;

	Audio100901TrackMetadataListener(Audio100901 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		this.owner.removeDialog(3);
		// Called right after the progress dialog is removed, before any field changes.
		Audio100901.endTrackInfoLookup(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Null metadata blanks the fields, so nothing from an earlier track remains. Shoutcast is
		// always cleared.
		if (trackMetadata != null) {
			this.owner.trackInfoArtist = trackMetadata.artist;
			this.owner.trackInfoAlbum = trackMetadata.album;
			this.owner.trackInfoYear = trackMetadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio100901.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		// Runs after the fields are set, whereas Audio100901ShowTrackInfoRunnable calls it before
		// setting them.
		Audio100901.beforeShowingTrackInfo(this.owner);
		// showingTrackInfo is set before dialog 2 is shown.
		this.owner.showDialog(2);
	}
}
