/*
 * Runnable for Audio100935 that removes dialog 3 and ends the lookup. It fills the track fields
 * from the item's title and description, leaves the other four blank, and shows dialog 2.
 * Audio100940 gives those same two ids to its progress and track-info dialogs.
 */
package com.seltatix.indiafmradios;

// Shows track info without track metadata.
final class Audio100935ShowTrackInfoRunnable implements Runnable {
	final Audio100935 audio;
	final AudioItem item;

	Audio100935ShowTrackInfoRunnable(Audio100935 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		
		Audio100935.endTrackInfoLookup(this.audio);
		Audio100935.beforeShowingTrackInfo(this.audio);
		
		this.audio.trackInfoTitle = item.title;
		// Set artist, album, year to empty strings to only see details.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		
		Audio100935.resetTrackInfoScroll(this.audio);

		this.audio.showingTrackInfo = true;

		this.audio.showDialog(2);
	}
}
