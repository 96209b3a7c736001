/*
 * Handles a finished track info lookup: it closes the progress dialog, ends the lookup, copies the
 * item's title and description plus any result into the owner's fields, then shows the track info
 * dialog.
 */
package com.seltatix.indiafmradios;

final class TrackInfoReadyCallback implements TrackInfoListener {
	final Audio100940 owner; final AudioItem item;

	TrackInfoReadyCallback(Audio100940 owner, AudioItem item) {
		this.owner=owner; this.item=item;
	}
	@Override public final void onTrackInfo(TrackMetadata trackInfo) {
		owner.removeDialog(Audio100940.DIALOG_IN_PROGRESS);
		Audio100940.endTrackInfoLookup(owner);
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings instead of null.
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
		Audio100940.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio100940.beforeShowingTrackInfo(owner);
		owner.showDialog(Audio100940.DIALOG_TRACK_INFO);
	}
}
