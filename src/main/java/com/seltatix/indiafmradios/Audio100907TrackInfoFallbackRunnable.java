/*
 * Shows dialog 2 with only the item's own title and description. It closes dialog 3, ends the
 * lookup and prepares the dialog, blanks artist, album, year and Shoutcast, then resets the
 * scroll.
 */
package com.seltatix.indiafmradios;

final class Audio100907TrackInfoFallbackRunnable implements Runnable
{
    final Audio100907 activity;
    final AudioItem item;

    Audio100907TrackInfoFallbackRunnable(Audio100907 audioitemplayer, AudioItem audioitem)
    {
        activity = audioitemplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio100907.endTrackInfoLookup(activity);
        // Called before any trackInfo field is assigned, so at this point the fields still hold
        // the previous values.
        Audio100907.beforeShowingTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio100907.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
