/*
 * For Audio100943, shows the track info dialog for one item using only its title and description.
 * It removes dialog 3, ends the lookup, prepares and fills the fields, resets the scroll, and then
 * opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100943ShowTrackInfoRunnable implements Runnable
{
	final Audio100943 owner;
	final AudioItem item;

	Audio100943ShowTrackInfoRunnable (Audio100943 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio100943.endTrackInfoLookup(owner);
		Audio100943.beforeShowingTrackInfo(owner);
		// Same fields as the metadata listener fills, but artist, album and year are always empty.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio100943.resetTrackInfoScroll(owner);
		// Flag set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
