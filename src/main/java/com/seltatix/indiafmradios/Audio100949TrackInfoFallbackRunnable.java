/*
 * Shows dialog 2 for a station with no metadata. Station name and stream URL come from the item,
 * while artist, title, album and comment are set to empty strings.
 */
package com.seltatix.indiafmradios;

final class Audio100949TrackInfoFallbackRunnable implements Runnable
{
    final Audio100949 activity;
    final AudioItem audioItem;

    Audio100949TrackInfoFallbackRunnable(Audio100949 activity, AudioItem audioitem)
    {
        super();
        this.activity = activity;
        this.audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        // Runs here before the fields are set; the metadata listener calls it only after raising
        // trackInfoReady.
        activity.prepareTrackInfoDialog();
        activity.trackInfoStation = audioItem.name;
        activity.trackInfoArtist = "";
        activity.trackInfoTitle = "" + "";
        activity.trackInfoAlbum = "";
        activity.trackInfoStreamUrl = audioItem.url;
        activity.trackInfoComment = "";
        activity.refreshTrackInfoView();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
