/*
 * Runnable that shows track info for an item using only the item's own title and description: it
 * removes dialog 3, ends the lookup, blanks the remaining info fields and opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class TrackInfoPlaceholderRunnable implements Runnable {
	final Audio100896 activity;
	final AudioItem item;
	
	TrackInfoPlaceholderRunnable(final Audio100896 handle,
			final AudioItem item) {
		this.activity = handle;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);

		Audio100896.endTrackInfoLookup(activity);
		
		Audio100896.beforeShowingTrackInfo(activity);

		activity.trackInfoTitle = item.title;
		// Blanked so that values from an earlier track do not carry over into this dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio100896.resetTrackInfoScroll(activity);
		
		activity.showingTrackInfo = true;
		
		// Finally, start dialog.
		activity.showDialog(2);
	}
}
