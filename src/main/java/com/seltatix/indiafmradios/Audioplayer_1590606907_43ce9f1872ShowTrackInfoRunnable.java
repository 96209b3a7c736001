package com.seltatix.indiafmradios;

/** Shows the track info dialog without metadata for a track that is associated
 *  with an AudioItem.
 */
final class Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1590606907_43ce9f1872 this$0;
	final private AudioItem item;

	/** Creates a new Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable.
	 *  @param selectedAudioItem The AudioItem for which a metadata request was made.
	 */
	Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable(Audioplayer_1590606907_43ce9f1872 audioplayer,
			AudioItem selectedAudioItem) {
		this$0 = audioplayer;
		item = selectedAudioItem;
	}

	/**
	 * Same outcome as receiving null metadata: every metadata field is an empty string and only
	 * the name and URL come from the item.
	 */
	@Override
	public void run() {
		// Remove the pending request dialog
		this$0.removeDialog(3);
		Audioplayer_1590606907_43ce9f1872.endTrackInfoLookup(this$0);

		Audioplayer_1590606907_43ce9f1872.beforeShowingTrackInfo(this$0);
		this$0.trackInfoName = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoTitle = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoComment = "";          
		this$0.trackInfoUrl = item.description;

		Audioplayer_1590606907_43ce9f1872.resetTrackInfoScroll(this$0);
		// Set only after all fields are assigned and before dialog 2 is shown.
		this$0.trackInfoAvailable = true;

		this$0.showDialog(2);

	}
} // end of inner class Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable
