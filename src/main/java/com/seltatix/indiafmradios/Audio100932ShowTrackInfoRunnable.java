/*
 * Runnable that opens the track-info dialog for one item showing only its title and description.
 * It removes the in-progress dialog and ends the lookup. It then fills the activity's track
 * fields, leaving the other four blank, resets the scroll and sets showingTrackInfo before calling
 * showDialog.
 */
package com.seltatix.indiafmradios;

/**
 * Shows the track dialog with only the item's title and description, leaving every other field
 * blank.
 */
final class Audio100932ShowTrackInfoRunnable
    implements Runnable
{

    final Audio100932 activity;
    /**
     * Item that supplies the text; the constructor stores the reference as given.
     */
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio100932.DIALOG_IN_PROGRESS);
        Audio100932.endTrackInfoLookup(activity);
        Audio100932.beforeShowingTrackInfo(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio100932.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // This must stay after the field assignments so the dialog reads the new values.
        activity.showDialog(Audio100932.DIALOG_TRACK_INFO);
    }

    Audio100932ShowTrackInfoRunnable(Audio100932 audio100932, AudioItem audioitem)
    {
        activity = audio100932;
        item = audioitem;
    }
}
