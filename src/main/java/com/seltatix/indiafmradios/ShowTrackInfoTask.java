/*
 * Shows the track info dialog using only the item's title and description, blanking artist, album,
 * year and shoutcast after closing dialog 3 and clearing the pending request.
 */
package com.seltatix.indiafmradios;

final class ShowTrackInfoTask implements Runnable {
	
    final Audio100939 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio100939 audio100939, AudioItem audioitem) {
        audio = audio100939;
        item = audioitem;
    }

    @Override
	public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        // The dialog is prepared before the fields are filled, the reverse of the metadata
        // listener's order.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
