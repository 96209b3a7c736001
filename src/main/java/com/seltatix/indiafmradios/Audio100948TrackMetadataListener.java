package com.seltatix.indiafmradios;

final class Audio100948TrackMetadataListener implements TrackInfoListener
{
	final Audio100948 this$0;
	final AudioItem val$item;
	
	Audio100948TrackMetadataListener(Audio100948 audio, AudioItem audioitem)
	{
		this.this$0 = audio;
		this.val$item = audioitem;
	}
	
	@Override
	public void onTrackInfo(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before dialog 2 is shown, so both are never displayed together.
		this.this$0.removeDialog(3);
		Audio100948.endTrackInfoLookup(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackmetadata != null)
		{
			this.this$0.trackInfoArtist = trackmetadata.artist;
			this.this$0.trackInfoAlbum = trackmetadata.album;
			this.this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio100948.resetTrackInfoScroll(this.this$0);
		// The flag is set before showDialog, so the dialog is already marked as shown when it
		// opens.
		this.this$0.showingTrackInfo = true;
		Audio100948.beforeShowingTrackInfo(this.this$0);
		this.this$0.showDialog(2);
	}
}
