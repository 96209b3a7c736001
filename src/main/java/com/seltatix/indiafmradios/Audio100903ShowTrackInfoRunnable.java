/*
 * Closes dialog 3 and calls the Audio100903 static helpers endTrackInfoLookup and
 * beforeShowingTrackInfo. It then sets the item's title and description with the other fields
 * blank and shows dialog 2.
 */
package com.seltatix.indiafmradios;

/**
 * Selects item with title and description only, blanking artist, album, year and details so
 * nothing from an earlier selection remains.
 */
final class Audio100903ShowTrackInfoRunnable implements Runnable {
	final Audio100903 owner;
	final AudioItem item;
	
	Audio100903ShowTrackInfoRunnable(Audio100903 audio100903, AudioItem item) {
		owner = audio100903;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);
		Audio100903.endTrackInfoLookup(owner);
		Audio100903.beforeShowingTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The scroll reset runs after all fields are assigned and before showingTrackInfo is set
		// and dialog 2 opens.
		Audio100903.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;

		// Show the selected item dialog
		owner.showDialog(2);
	}
}
