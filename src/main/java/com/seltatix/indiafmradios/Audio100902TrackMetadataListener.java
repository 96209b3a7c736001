/*
 * Fills the owner's track-info fields when metadata for an item arrives. Title and description
 * come from the item, and artist, album and year come from the metadata when present; the views
 * are then refreshed and dialog 2 is shown.
 */
package com.seltatix.indiafmradios;

final class Audio100902TrackMetadataListener implements TrackInfoListener {

	final Audio100902 audio100902;
	final AudioItem item;
	Audio100902TrackMetadataListener(final Audio100902 audio100902, final AudioItem audioItem) {
		this.audio100902 = audio100902;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
        // Dialog 3 is removed first, then the fields are filled before refreshTrackInfoViews and
        // showDialog(2), so the views show this item's values.
        audio100902.removeDialog(3);
        audio100902.resetTrackInfo();
        audio100902.trackInfoTitle = item.title;

        // Without metadata, artist, album and year become empty strings, never null.
        if (metadata != null) {
            audio100902.trackInfoArtist = metadata.artist;
            audio100902.trackInfoAlbum = metadata.album;
            audio100902.trackInfoYear = metadata.year;
        } else {
            audio100902.trackInfoArtist = "";
            audio100902.trackInfoAlbum = "";
            audio100902.trackInfoYear = "";
        }

        // Shoutcast details are always blanked here, whether or not metadata arrived.
        audio100902.trackInfoShoutcast = "";
        audio100902.trackInfoDescription = item.description;

        audio100902.refreshTrackInfoViews();
        audio100902.showingTrackInfo = true;
        // Unlike the runnable for items without metadata, progress is hidden here only after the
        // views are refreshed and showingTrackInfo is set.
        audio100902.hideTrackInfoProgress();
        audio100902.showDialog(2);
	}
	
}
