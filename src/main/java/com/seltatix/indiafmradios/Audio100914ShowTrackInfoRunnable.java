/*
 * Runnable that removes dialog 3, registers the Shoutcast info receiver and sets the play button.
 * It then fills the Audio100914 track fields from the captured item alone and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.seltatix.indiafmradios;

// Shows the track info dialog without metadata.
final class Audio100914ShowTrackInfoRunnable implements Runnable {
	
	final Audio100914 audio;
	final AudioItem item;
	
	Audio100914ShowTrackInfoRunnable(Audio100914 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
			audio.removeDialog(3);
			audio.registerShoutcastInfoReceiver();
			audio.setPlayButton();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.setTrackInformation();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
	}

}
