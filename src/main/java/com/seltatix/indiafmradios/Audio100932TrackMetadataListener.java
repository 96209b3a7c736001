/*
 * Listener that turns one item's track metadata into the activity's track-info fields and opens
 * the dialog. The progress dialog goes first and the lookup is ended. Title and description then
 * come from the item, and artist, album and year come from the result, or stay blank when it is
 * null. beforeShowingTrackInfo runs after the fields and the flag are set, just before showDialog.
 */
package com.seltatix.indiafmradios;

/**
 * Fills the track detail fields from the result, then shows dialog 2.
 */
final class Audio100932TrackMetadataListener implements TrackInfoListener
{

    final Audio100932 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        activity.removeDialog(Audio100932.DIALOG_IN_PROGRESS);
        Audio100932.endTrackInfoLookup(activity);
        activity.trackTitle = item.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // item.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Stream statistics stay blank on both branches.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio100932.resetTrackInfoScroll(activity);
        // The fields and flag are set before showDialog so the dialog is built from current
        // values.
        activity.showingTrackInfo = true;
        Audio100932.beforeShowingTrackInfo(activity);
        activity.showDialog(Audio100932.DIALOG_TRACK_INFO);
    }

    Audio100932TrackMetadataListener(Audio100932 audio100932, AudioItem audioitem)
    {
        activity = audio100932;
        item = audioitem;
    }
}
