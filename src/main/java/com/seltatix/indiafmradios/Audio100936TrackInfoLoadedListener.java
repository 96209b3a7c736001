/*
 * Handles a metadata lookup result for one item: it closes dialog 3 and resets the track info. It
 * fills title and description from the item and artist, album and year from the metadata, or
 * blanks them on null.
 */
package com.seltatix.indiafmradios;

final class Audio100936TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio100936 audio;
	final AudioItem item;

	Audio100936TrackInfoLoadedListener(Audio100936 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata meta) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (meta != null) {
			audio.trackInfoArtist = meta.artist;
			audio.trackInfoAlbum = meta.album;
			audio.trackInfoYear = meta.year;
			audio.trackInfoShoutcast = "";
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoDescription = item.description;
		audio.setDialogContent();

		audio.showingTrackInfo = true;
		// The progress checker is switched on just before dialog 2 opens.
		audio.setProgressCheckerActive();
		audio.showDialog(2);
	}
}
