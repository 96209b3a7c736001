package com.seltatix.indiafmradios;

/** Receives the result of requesting metadata for a track that is associated with
 *  an AudioItem.
 */
final class Audioplayer_1590606907_43ce9f1872TrackMetadataListener implements TrackInfoListener {
	final Audioplayer_1590606907_43ce9f1872 this$0;
	final private AudioItem item;

	/** Constructs a new Audioplayer_1590606907_43ce9f1872TrackMetadataListener.
	 *  @param selectedAudioItem The AudioItem for which a metadata request was made.
	 */
	Audioplayer_1590606907_43ce9f1872TrackMetadataListener(Audioplayer_1590606907_43ce9f1872 audioplayer,
			final AudioItem selectedAudioItem) {
		this$0 = audioplayer;
		item = selectedAudioItem;
	}

	/**
	 * Dialog 3 is removed first, then the fields are filled and dialog 2 is shown.
	 */
	@Override
	public void onTrackInfo(TrackMetadata metadata) {

		// Remove the pending request dialog
		this$0.removeDialog(3);
		Audioplayer_1590606907_43ce9f1872.endTrackInfoLookup(this$0);

		this$0.trackInfoName = item.title;
		// Without metadata the fields become empty strings rather than null. The comment is always
		// cleared, and the name and URL always come from the item.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoTitle = metadata.title;
			this$0.trackInfoAlbum = metadata.album;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoTitle = "";
			this$0.trackInfoAlbum = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoUrl = item.description;

		Audioplayer_1590606907_43ce9f1872.resetTrackInfoScroll(this$0);

		// Set only after every track field has been assigned.
		this$0.trackInfoAvailable = true;

		Audioplayer_1590606907_43ce9f1872.beforeShowingTrackInfo(this$0);

		// Show dialog
		this$0.showDialog(2);
	}
} // end of Audioplayer_1590606907_43ce9f1872TrackMetadataListener
