/*
 * Handles a metadata lookup result for one item: it closes dialog 3 and updates the playback UI.
 * It copies artist, album and year from the metadata, or blanks them when it is null, and opens
 * dialog 2.
 */
package com.seltatix.indiafmradios;

	final class Audio100954TrackInfoLoadedListener implements TrackInfoListener
	{
		final Audio100954 owner;
		final AudioItem item;
		
		Audio100954TrackInfoLoadedListener(Audio100954 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackMetadata trackMetadata)
		{
							owner.removeDialog(3);
							owner.updatePlaybackUI();

				            owner.trackInfoTitle = item.title;
							if(trackMetadata != null) {
					            owner.trackInfoArtist = trackMetadata.artist;
					            owner.trackInfoAlbum = trackMetadata.album;
					            owner.trackInfoYear = trackMetadata.year;
							} else {
					            owner.trackInfoArtist = "";
					            owner.trackInfoAlbum = "";
					            owner.trackInfoYear = "";
				            }
					        owner.trackInfoShoutcast = "";
				            owner.trackInfoDescription = item.description;

					        owner.unfillTrackInfo();
				            owner.showingTrackInfo = true;
				            // layoutTrackInfo runs after the fields are set here, while
				            // Audio100954TrackInfoFailureRunnable calls it before setting them.
				            owner.layoutTrackInfo();
				            owner.showDialog(2);
		}			
	}
