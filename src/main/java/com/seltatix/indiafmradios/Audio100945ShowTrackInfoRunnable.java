/*
 * Shows the track info dialog of an Audio100945 activity when only the item's own title and
 * description are known. run() closes dialog 3, hides progress and refreshes the menu. It then
 * fills the fields and marks the dialog as showing before dialog 2 opens.
 */
package com.seltatix.indiafmradios;

final class Audio100945ShowTrackInfoRunnable
    implements Runnable
{

    Audio100945ShowTrackInfoRunnable(Audio100945 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.updateMenu();
        // Only the title and description come from the item. Every metadata field is blanked so
        // values from an earlier track don't remain.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only after every field has its new value.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio100945 owner;
    final AudioItem item;
}
