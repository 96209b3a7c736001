/*
 * Runnable for Audio100901 used when no metadata is available for an item: it closes progress
 * dialog 3 and opens dialog 2 with the item's title and description and every other field blank.
 */
package com.seltatix.indiafmradios;

final class Audio100901ShowTrackInfoRunnable implements Runnable {
	final Audio100901 owner;
	final AudioItem item;

	Audio100901ShowTrackInfoRunnable(Audio100901 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio100901.endTrackInfoLookup(this.owner);
		Audio100901.beforeShowingTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio100901.resetTrackInfoScroll(this.owner);
		// Set before showDialog(2), so the flag is already true while the dialog is built.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
