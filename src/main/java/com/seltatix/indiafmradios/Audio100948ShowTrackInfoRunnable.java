/*
 * Opens track info dialog 2 on an Audio100948 activity when no metadata is available. run() closes
 * dialog 3, then ends and prepares the lookup through the activity's static helpers. Only title
 * and description are filled from the item, and scrolling is reset before the dialog is marked as
 * showing.
 */
package com.seltatix.indiafmradios;

final class Audio100948ShowTrackInfoRunnable
	implements Runnable
{
	final Audio100948 activity;
	final AudioItem item;
	
	Audio100948ShowTrackInfoRunnable(Audio100948 audio, AudioItem audioitem)
	{
		this.activity = audio;
		this.item = audioitem;
	}
	
	@Override
	public void run()
	{
		// This path has no metadata, so every detail field except title and description is cleared
		// before dialog 2 opens.
		this.activity.removeDialog(3);
		Audio100948.endTrackInfoLookup(this.activity);
		Audio100948.beforeShowingTrackInfo(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio100948.resetTrackInfoScroll(this.activity);
		// Set before showDialog, as on the metadata path.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
