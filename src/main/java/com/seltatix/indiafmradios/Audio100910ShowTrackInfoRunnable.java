/*
 * Runnable that shows the Audio100910 track info dialog for one captured item when no tags are at
 * hand. It closes dialog 3, ends the lookup, fills title and description from the item, blanks the
 * other fields, resets the scroll and opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100910ShowTrackInfoRunnable implements Runnable
{
    final Audio100910 activity;
    final AudioItem item;

    Audio100910ShowTrackInfoRunnable(Audio100910 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as the null-metadata path of the track info listener: only title and
        // description are kept.
        this.activity.removeDialog(3);
        Audio100910.endTrackInfoLookup(this.activity);
        // Here beforeShowingTrackInfo runs before the fields are set. The metadata listener calls
        // it after setting the flag.
        Audio100910.beforeShowingTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio100910.resetTrackInfoScroll(this.activity);
        // Set before showDialog, as in the listener.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
