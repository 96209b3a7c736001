package com.seltatix.indiafmradios;

final class Audio100948ShowTrackInfoRunnable
	implements Runnable
{
	final Audio100948 this$0;
	final AudioItem val$item;
	
	Audio100948ShowTrackInfoRunnable(Audio100948 audio, AudioItem audioitem)
	{
		this.this$0 = audio;
		this.val$item = audioitem;
	}
	
	@Override
	public void run()
	{
		// This path has no metadata, so every detail field except title and description is cleared
		// before dialog 2 opens.
		this.this$0.removeDialog(3);
		Audio100948.endTrackInfoLookup(this.this$0);
		Audio100948.beforeShowingTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio100948.resetTrackInfoScroll(this.this$0);
		// Set before showDialog, as on the metadata path.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
