/*
 * Runnable that finishes a track-info lookup on Audio100906 without metadata. It closes dialog 3
 * and fills trackInfoTitle and trackInfoDescription from the item. It blanks artist, album, year
 * and trackInfoShoutcast, then shows dialog 2 with showingTrackInfo set.
 */
package com.seltatix.indiafmradios;

final class Audio100906ShowTrackInfoRunnable implements Runnable {

	final Audio100906 activity;

	final AudioItem item;


	Audio100906ShowTrackInfoRunnable(Audio100906 audio100906, AudioItem audioitem) {
		activity = audio100906;
		item = audioitem;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio100906.endTrackInfoLookup(activity);
		Audio100906.beforeShowingTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio100906.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
