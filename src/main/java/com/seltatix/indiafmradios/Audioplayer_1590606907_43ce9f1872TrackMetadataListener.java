/*
 * Turns the metadata result for one AudioItem into the activity's track info dialog. onTrackInfo
 * closes dialog 3 and ends the lookup through the activity's static helper. It then copies artist,
 * title and album from the metadata, takes the name and URL from the item, resets the scroll and
 * flags the info as available. Dialog 2 is shown last, so it opens with every field already
 * filled.
 */
package com.seltatix.indiafmradios;

/** Receives the result of requesting metadata for a track that is associated with
 *  an AudioItem.
 */
final class Audioplayer_1590606907_43ce9f1872TrackMetadataListener implements TrackInfoListener {
	final Audioplayer_1590606907_43ce9f1872 activity;
	final private AudioItem item;

	/** Constructs a new Audioplayer_1590606907_43ce9f1872TrackMetadataListener.
	 *  @param selectedAudioItem The AudioItem for which a metadata request was made.
	 */
	Audioplayer_1590606907_43ce9f1872TrackMetadataListener(Audioplayer_1590606907_43ce9f1872 audioplayer,
			final AudioItem selectedAudioItem) {
		activity = audioplayer;
		item = selectedAudioItem;
	}

	/**
	 * Dialog 3 is removed first, then the fields are filled and dialog 2 is shown.
	 */
	@Override
	public void onTrackInfo(TrackMetadata metadata) {

		// Remove the pending request dialog
		activity.removeDialog(3);
		Audioplayer_1590606907_43ce9f1872.endTrackInfoLookup(activity);

		activity.trackInfoName = item.title;
		// Without metadata the fields become empty strings rather than null. The comment is always
		// cleared, and the name and URL always come from the item.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoTitle = metadata.title;
			activity.trackInfoAlbum = metadata.album;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoTitle = "";
			activity.trackInfoAlbum = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoUrl = item.description;

		Audioplayer_1590606907_43ce9f1872.resetTrackInfoScroll(activity);

		// Set only after every track field has been assigned.
		activity.trackInfoAvailable = true;

		// Here beforeShowingTrackInfo runs after trackInfoAvailable is set, which is the reverse
		// of the order in the no-metadata runnable, where it runs before the fields are assigned.
		Audioplayer_1590606907_43ce9f1872.beforeShowingTrackInfo(activity);

		// Show dialog
		activity.showDialog(2);
	}
} // end of Audioplayer_1590606907_43ce9f1872TrackMetadataListener
