/*
 * Runnable that swaps dialog 3 for dialog 2, filling the owner's track-info fields from one
 * AudioItem first.
 */
package com.seltatix.indiafmradios;

final class Audio100916ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio100916 owner;
	
	Audio100916ShowTrackInfoRunnable(Audio100916 newOwner, AudioItem audioItem) {
		owner = newOwner;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		// Fields the item does not supply are blanked, so earlier values are not shown.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Must follow the assignments so the bound values are this item's.
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
