/*
 * Runnable that resets the track info of an Audio100936 and refills it from one AudioItem: the
 * title and description come from the item and the other fields are set to empty strings. It then
 * turns the progress checker on, sets the dialog content, marks track info as showing and shows
 * dialog 2.
 */
package com.seltatix.indiafmradios;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio100936 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio100936 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();

		audio.setProgressCheckerActive();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setDialogContent();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
