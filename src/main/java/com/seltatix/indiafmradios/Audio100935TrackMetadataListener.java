/*
 * Listener for one item's metadata on Audio100935. It removes dialog 3 and ends the lookup. Title
 * and description come from the item; artist, album and year come from the result, or are blanked
 * when it is null. It then resets the scroll, sets showingTrackInfo and shows dialog 2, calling
 * beforeShowingTrackInfo after the flag and just before showDialog.
 */
package com.seltatix.indiafmradios;

// Receives track metadata for an item and shows the track info dialog.
final class Audio100935TrackMetadataListener implements TrackInfoListener {
	final Audio100935 audio;
	final AudioItem item;

	Audio100935TrackMetadataListener(Audio100935 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata track) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		
		Audio100935.endTrackInfoLookup(this.audio);
		
		this.audio.trackInfoTitle = item.title;
		if (track != null) {
			// Only save the artist, album, and year.
			this.audio.trackInfoArtist = track.artist;
			this.audio.trackInfoAlbum = track.album;
			this.audio.trackInfoYear = track.year;
		}
		else {
			// Track could not be looked up.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Always cleared, even when metadata was found.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		
		Audio100935.resetTrackInfoScroll(this.audio);
		
		this.audio.showingTrackInfo = true;
		Audio100935.beforeShowingTrackInfo(this.audio);
		this.audio.showDialog(2);
	}
}
