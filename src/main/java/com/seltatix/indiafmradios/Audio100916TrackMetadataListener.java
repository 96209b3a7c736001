/*
 * Copies one item's metadata lookup onto its Audio100916 owner's track info fields, then has the
 * owner bind, refresh and display them.
 */
package com.seltatix.indiafmradios;

final class Audio100916TrackMetadataListener implements TrackInfoListener {
	final AudioItem item;
	final Audio100916 owner;

	Audio100916TrackMetadataListener(Audio100916 newOwner, AudioItem audioItem) {
		owner = newOwner;
		item = audioItem;
	}
	
	/**
	 * Swaps dialog 3 for dialog 2. Title and description always come from the item, and a null
	 * result leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata result) {
		owner.removeDialog(3);
		// resetTrackInfo runs before any field is assigned, so the values written below are the
		// ones left in place.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		
		// The shoutcast field is cleared on every call, whatever the lookup returned.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
