package com.seltatix.indiafmradios;

final class Audio100906$16 implements TrackInfoFetcher.ResultListener {

	final Audio100906 this$0;

	final AudioItem item;


	Audio100906$16(Audio100906 audio100906, AudioItem audioitem) {
		this$0 = audio100906;
		item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		Audio100906.access$3300(this$0, item, trackinfo);
	}


	@Override
	public final void onStatus(String s, int i) {
		if(i == -3 || i == -1)
			this$0.trackInfoMessage = s;
	}
}
