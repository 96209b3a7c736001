package com.seltatix.indiafmradios;

final class Audio100906ShowTrackInfoRunnable implements Runnable {

	final Audio100906 this$0;

	final AudioItem item;


	Audio100906ShowTrackInfoRunnable(Audio100906 audio100906, AudioItem audioitem) {
		this$0 = audio100906;
		item = audioitem;
	}


	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio100906.endTrackInfoLookup(this$0);
		Audio100906.beforeShowingTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio100906.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
