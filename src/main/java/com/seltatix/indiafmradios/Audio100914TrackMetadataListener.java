/*
 * Fills the Audio100914 track fields for a captured item from metadata, blanking artist, album and
 * year when it is null and always clearing the Shoutcast text. The Shoutcast receiver is
 * registered right after dialog 3 is removed. setTrackInformation, the flag and setPlayButton
 * follow the fields.
 */
package com.seltatix.indiafmradios;

// Shows the track info dialog with the fetched metadata.
final class Audio100914TrackMetadataListener implements TrackInfoListener {
	
	final Audio100914 audio;
	final AudioItem item;
	
	Audio100914TrackMetadataListener(Audio100914 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.registerShoutcastInfoReceiver();
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInformation();
		audio.showingTrackInfo = true;
		audio.setPlayButton();
		// All fields are set before the dialog opens so it shows them.
		audio.showDialog(2);
	}

}
