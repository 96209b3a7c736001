/*
 * Fills the activity's track info fields from fetched metadata and shows dialog 2. Station name
 * and stream URL come from the item, artist, title and album come from the metadata, and the
 * comment is always blank.
 */
package com.seltatix.indiafmradios;

final class Audio100949TrackMetadataListener implements TrackInfoListener
{
    final Audio100949 activity;
    final AudioItem audioItem;

    Audio100949TrackMetadataListener(Audio100949 activity, AudioItem audioitem)
    {
        super();
        this.activity = activity;
        this.audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.trackInfoStation = audioItem.name;
        // With null metadata, artist, title and album become empty strings, so values from an
        // earlier lookup do not remain.
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoTitle = metadata.title;
            activity.trackInfoAlbum = metadata.album;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoTitle = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoStreamUrl = audioItem.url;
        activity.refreshTrackInfoView();
        activity.trackInfoReady = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
