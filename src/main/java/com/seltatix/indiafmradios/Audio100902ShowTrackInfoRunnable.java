/*
 * Shows the track-info dialog for an item without fetched metadata. It fills the title and
 * description from the item, blanks the other fields, refreshes the views and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100902ShowTrackInfoRunnable implements Runnable {
	final Audio100902 audio100902;
	final AudioItem item;
	Audio100902ShowTrackInfoRunnable(final Audio100902 audio100902, final AudioItem item) {
		this.audio100902 = audio100902;
		this.item = item;
	}

	@Override
	public final void run() {
    	// This is the same display as Audio100902TrackMetadataListener with null metadata, but progress is hidden
    	// before the fields are set.
    	audio100902.removeDialog(3);
	    audio100902.resetTrackInfo();
	    audio100902.hideTrackInfoProgress();

        audio100902.trackInfoTitle = item.title;
        audio100902.trackInfoArtist = "";
        audio100902.trackInfoAlbum = "";
        audio100902.trackInfoYear = "";
        audio100902.trackInfoShoutcast = "";
        audio100902.trackInfoDescription = item.description;

        // The views are refreshed only after every field is assigned, and showingTrackInfo is set
        // before dialog 2 opens.
        audio100902.refreshTrackInfoViews();
        audio100902.showingTrackInfo = true;

        audio100902.showDialog(2);
	}
}
