package com.seltatix.indiafmradios;

final class Audio100906$17 implements TrackInfoListener {

	final Audio100906 this$0;

	final AudioItem item;


	Audio100906$17(Audio100906 audio100906, AudioItem audioitem) {
		this$0 = audio100906;
		item = audioitem;
	}


	@Override
	public final void onTrackMetadata(TrackMetadata trackmetadata) {
		this$0.removeDialog(3);
		Audio100906.access$5300(this$0);
		this$0.infoTitle = item.title;
		if(trackmetadata != null) {
			this$0.infoArtist = trackmetadata.artist;
			this$0.infoAlbum = trackmetadata.album;
			this$0.infoGenre = trackmetadata.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// Cleared so a comment from a previously shown track does not carry over.
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		Audio100906.access$5100(this$0);
		this$0.trackInfoShown = true;
		Audio100906.access$5500(this$0);
		this$0.showDialog(2);
	}
}
