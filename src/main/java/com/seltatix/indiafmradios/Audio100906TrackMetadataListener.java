package com.seltatix.indiafmradios;

final class Audio100906TrackMetadataListener implements TrackInfoListener {

	final Audio100906 this$0;

	final AudioItem item;


	Audio100906TrackMetadataListener(Audio100906 audio100906, AudioItem audioitem) {
		this$0 = audio100906;
		item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata) {
		this$0.removeDialog(3);
		Audio100906.endTrackInfoLookup(this$0);
		this$0.trackInfoTitle = item.title;
		if(trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared so a comment from a previously shown track does not carry over.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio100906.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		Audio100906.beforeShowingTrackInfo(this$0);
		this$0.showDialog(2);
	}
}
