/*
 * Shows the track info dialog for one AudioItem on an Audio100908. It removes dialog 3 and resets
 * and prepares the track info state. It then fills the fields from the item's title and
 * description, with the other fields empty, refreshes, sets showingTrackInfo and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100908ShowTrackInfoRunnable implements Runnable
{
	final Audio100908 audio;
	final AudioItem item;

	Audio100908ShowTrackInfoRunnable(Audio100908 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}
	
	@Override
	public final void run() 
	{
	  this.audio.removeDialog(3);
	
	  Audio100908.clearTrackInfo(this.audio);
	  // The dialog is prepared before the title and description are set, unlike Audio100908TrackMetadataListener.
	  Audio100908.prepareTrackInfoDialog(this.audio);
	
	  this.audio.trackInfoTitle = this.item.title;
	  // Artist, album, year and shoutcast are always emptied on this path.
	  this.audio.trackInfoArtist = "";
	  this.audio.trackInfoAlbum = "";
	  this.audio.trackInfoYear = "";
	  this.audio.trackInfoShoutcast = "";
	  this.audio.trackInfoDescription = this.item.description;
	
	  // The refresh runs after every field is assigned, so it sees the new title and description
	  // together.
	  Audio100908.refreshTrackInfo(this.audio);
	
	  this.audio.showingTrackInfo = true;
	  this.audio.showDialog(2);
	}
}
