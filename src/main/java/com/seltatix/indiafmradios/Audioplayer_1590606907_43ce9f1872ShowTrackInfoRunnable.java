package com.seltatix.indiafmradios;

/** Shows the track info dialog without metadata for a track that is associated
 *  with an AudioItem.
 */
final class Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1590606907_43ce9f1872 activity;
	final private AudioItem item;

	/** Creates a new Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable.
	 *  @param selectedAudioItem The AudioItem for which a metadata request was made.
	 */
	Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable(Audioplayer_1590606907_43ce9f1872 audioplayer,
			AudioItem selectedAudioItem) {
		activity = audioplayer;
		item = selectedAudioItem;
	}

	/**
	 * Same outcome as receiving null metadata: every metadata field is an empty string and only
	 * the name and URL come from the item.
	 */
	@Override
	public void run() {
		// Remove the pending request dialog
		activity.removeDialog(3);
		Audioplayer_1590606907_43ce9f1872.endTrackInfoLookup(activity);

		activity.trackInfoName = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoTitle = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoComment = "";          
		activity.trackInfoUrl = item.description;

		Audioplayer_1590606907_43ce9f1872.resetTrackInfoScroll(activity);
		// Set only after all fields are assigned and before dialog 2 is shown.
		activity.trackInfoAvailable = true;

		Audioplayer_1590606907_43ce9f1872.beforeShowingTrackInfo(activity);

		activity.showDialog(2);

	}
} // end of inner class Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable
