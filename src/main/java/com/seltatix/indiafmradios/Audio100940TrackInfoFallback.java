package com.seltatix.indiafmradios;

// Shows the track info dialog with only the item's own title and description
final class Audio100940TrackInfoFallback implements Runnable {
	final Audio100940 owner; final AudioItem item;

	Audio100940TrackInfoFallback(Audio100940 owner, AudioItem item) {
		this.owner=owner; this.item=item;
	}
	/**
	 * Same fields as TrackInfoReadyCallback with no track info, but beforeShowingTrackInfo runs before they
	 * are set.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Audio100940.endTrackInfoLookup(owner);
		Audio100940.beforeShowingTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio100940.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
