/*
 * Shows the metadata found for one item in Audio100918's dialog 2. Artist, album and year come
 * from the metadata, title and description from the item, and the shoutcast field is always
 * cleared.
 */
package com.seltatix.indiafmradios;

final class Audio100918TrackMetadataListener implements TrackInfoListener {
    private final Audio100918 outer;
	private final AudioItem item;
	
	Audio100918TrackMetadataListener(Audio100918 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed and orientation restored before dialog 2 is shown under a freshly
        // locked orientation.
        outer.removeDialog(3);
        outer.restoreOrientation();
        // The title always comes from the item, even when metadata is present.
        outer.trackInfoTitle = item.title;
        // With no info, the fields are blanked so values from an earlier track are not shown.
        if(info != null){
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else{
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // prepareTrackInfoDialog runs only after every field, including the cleared shoutcast, has
        // been assigned.
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.lockCurrentOrientation();
        outer.showDialog(2);
    }
}
