/*
 * Shows dialog 2 for an item without any looked-up tags. It closes dialog 3, updates the playback
 * UI and lays out the track info, then fills title and description from the item with blank
 * artist, album, year and shoutcast.
 */
package com.seltatix.indiafmradios;

	final class Audio100954TrackInfoFailureRunnable implements Runnable
	{
		final Audio100954 owner;
		final AudioItem item;

		Audio100954TrackInfoFailureRunnable(Audio100954 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);

		    owner.updatePlaybackUI();
		    owner.layoutTrackInfo();

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
	        owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            
	        owner.unfillTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
		}				
	}
