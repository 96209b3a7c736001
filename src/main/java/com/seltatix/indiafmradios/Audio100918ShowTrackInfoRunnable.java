/*
 * Presents Audio100918's track info for one item without any lookup result. It closes dialog 3,
 * restores the orientation and locks it again at its current value, then fills the fields and
 * shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100918ShowTrackInfoRunnable implements Runnable
{
    private final Audio100918 outer;
	private final AudioItem item;
	
	Audio100918ShowTrackInfoRunnable(Audio100918 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	// Shows dialog 2 with only the item's title and description. Every looked-up field is
    	// blanked.
    	outer.removeDialog(3);
        outer.restoreOrientation();
        outer.lockCurrentOrientation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
