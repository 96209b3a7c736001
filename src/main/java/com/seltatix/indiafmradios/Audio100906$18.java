package com.seltatix.indiafmradios;

final class Audio100906$18 implements Runnable {

	final Audio100906 this$0;

	final AudioItem item;


	Audio100906$18(Audio100906 audio100906, AudioItem audioitem) {
		this$0 = audio100906;
		item = audioitem;
	}


	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio100906.access$5300(this$0);
		Audio100906.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		Audio100906.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
