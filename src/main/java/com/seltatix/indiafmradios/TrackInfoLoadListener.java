/*
 * Callback for a track-info lookup started from Audio100907. It removes dialog 3, ends the lookup,
 * fills the activity's track-info fields from the item and the returned metadata, and then shows
 * dialog 2.
 */
package com.seltatix.indiafmradios;

final class TrackInfoLoadListener implements TrackInfoListener
{
    final Audio100907 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio100907 audioitemplayer, AudioItem audioitem)
    {
        activity = audioitemplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        Audio100907.endTrackInfoLookup(activity);
        activity.mTrackInfoTitle = item.title;
        // Without metadata, artist, album and year become empty strings rather than keeping values
        // from an earlier track.
        if(trackmetadata != null)
        {
            activity.mTrackInfoArtist = trackmetadata.artist;
            activity.mTrackInfoAlbum = trackmetadata.album;
            activity.mTrackInfoYear = trackmetadata.year;
        } else
        {
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        Audio100907.resetTrackInfoScroll(activity);
        // mShowingTrackInfo is set before dialog 2 is shown.
        activity.mShowingTrackInfo = true;
        Audio100907.beforeShowingTrackInfo(activity);
        activity.showDialog(2);
    }
}
