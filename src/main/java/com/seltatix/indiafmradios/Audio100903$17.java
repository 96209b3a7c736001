package com.seltatix.indiafmradios;

final class Audio100903$17 implements InfoCallback {
	final Audio100903 owner;
	final AudioItem item;
	
	Audio100903$17(Audio100903 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Close the loading dialog
		owner.removeDialog(3);
		Audio100903.access$5300(owner);
		owner.selectedTitle = item.title;

		// A null trackInfo blanks artist, album and year so values from the previous selection
		// never show.
		if (trackInfo != null) {
			owner.selectedArtist = trackInfo.artist;
			owner.selectedAlbum = trackInfo.album;
			owner.selectedYear = trackInfo.year;
		} else {
			owner.selectedArtist = "";
			owner.selectedAlbum = "";
			owner.selectedYear = "";
		}
		owner.selectedDetails = "";
		owner.selectedDescription = item.description;

		Audio100903.access$5100(owner);
		// Every selected field is filled in before showDialog(2), so the dialog opens with this
		// item's data.
		owner.hasSelectedItem = true;

		Audio100903.access$5500(owner);
		// Show the selected item dialog
		owner.showDialog(2);
	}
}
