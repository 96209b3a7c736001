/*
 * Handles a metadata result for one AudioItem on an Audio100908. It removes dialog 3 and clears
 * the track info state, then fills title and description from the item and artist, album and year
 * from the metadata. It refreshes the state, sets showingTrackInfo, prepares the dialog and shows
 * dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100908TrackMetadataListener implements TrackInfoListener
{
	final Audio100908 audio;
	final AudioItem item;

	Audio100908TrackMetadataListener(Audio100908 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) 
	{
	  // Dialog 3 is removed before dialog 2 is shown at the end.
	  this.audio.removeDialog(3);
	
	  Audio100908.clearTrackInfo(this.audio);
	
	  this.audio.trackInfoTitle = this.item.title;
	
	  // Without metadata the fields get empty strings, never null.
	  if (metadata != null)
	  {
	    // Metadata values are copied as given, so a null field inside a non-null metadata stays
	    // null here.
	    this.audio.trackInfoArtist = metadata.artist;
	    this.audio.trackInfoAlbum = metadata.album;
	    this.audio.trackInfoYear = metadata.year;
	  }
	  else {
	    this.audio.trackInfoArtist = "";
	    this.audio.trackInfoAlbum = "";
	    this.audio.trackInfoYear = "";
	  }
	
	  // The shoutcast field is always emptied on this path.
	  this.audio.trackInfoShoutcast = "";
	  
	  this.audio.trackInfoDescription = this.item.description;
	  
	  Audio100908.refreshTrackInfo(this.audio);
	
	  this.audio.showingTrackInfo = true;
	
	  // Here the dialog is prepared after the fields are filled and refreshed. Audio100908ShowTrackInfoRunnable
	  // prepares it before filling them.
	  Audio100908.prepareTrackInfoDialog(this.audio);
	  
	  this.audio.showDialog(2);
	} 
}
