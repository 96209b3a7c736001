package com.seltatix.indiafmradios;

/*
 * A {@code Runnable} that shows the track info dialog
 * with the item's title and description and empty tags.
 */
final class Audio100931ShowTrackInfoRunnable implements Runnable {
	final Audio100931 outer;
	final AudioItem item;
	
	Audio100931ShowTrackInfoRunnable(Audio100931 _this, AudioItem item) {
		this.outer = _this;
		this.item = item;
	}
	
	@Override
	public final void run() {
		//dismiss the "finding track info" dialog
		outer.removeDialog(3);
		outer.cancelFindTrackInfoDialog();
		outer.loadStationInfo();
		// Station info is loaded here before the track fields are set; the metadata listener does
		// it after.
		outer.trackTitle = this.item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = ""; 
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		// Called after every field is assigned, before the dialog reads them.
		outer.sanitizeTrackProperties();
		outer.showingTrackInfo = true;
		//now show the track info dialog
		outer.showDialog(2);
	}
}
