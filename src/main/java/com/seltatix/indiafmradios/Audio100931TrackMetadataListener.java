package com.seltatix.indiafmradios;

/*
 * Listener for the callback from the task which obtains 
 * metadata about a track, showing the track info dialog.
 */
final class Audio100931TrackMetadataListener implements TrackInfoListener {
	final Audio100931 outer;
	final AudioItem item;
	
	Audio100931TrackMetadataListener(Audio100931 _this, AudioItem item) {
		this.outer = _this;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata tags) {
		//dismiss the "finding track info" dialog
		outer.removeDialog(3);
		outer.cancelFindTrackInfoDialog();
		outer.trackTitle = this.item.title;
		// Null tags still show the dialog, with artist, album and year blanked rather than left
		// from a previous track.
		if (tags != null) {
			outer.trackArtist = tags.artist;
			outer.trackAlbum = tags.album;
			outer.trackYear = tags.year; 
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		// Called after every field is set and before the dialog is shown.
		outer.sanitizeTrackProperties();
		outer.showingTrackInfo = true;
		outer.loadStationInfo();
		//now show the track info dialog
		outer.showDialog(2);
	}

}
