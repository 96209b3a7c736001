package com.seltatix.indiafmradios;

/**
 * Selects item with title and description only, blanking artist, album, year and details so
 * nothing from an earlier selection remains.
 */
final class Audio100903$18 implements Runnable {
	final Audio100903 owner;
	final AudioItem item;
	
	Audio100903$18(Audio100903 audio100903, AudioItem item) {
		owner = audio100903;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);
		Audio100903.access$5300(owner);
		Audio100903.access$5500(owner);
		owner.selectedTitle = item.title;
		owner.selectedArtist = "";
		owner.selectedAlbum = "";
		owner.selectedYear = "";
		owner.selectedDetails = "";
		owner.selectedDescription = item.description;

		Audio100903.access$5100(owner);
		owner.hasSelectedItem = true;

		// Show the selected item dialog
		owner.showDialog(2);
	}
}
