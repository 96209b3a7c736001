/*
 * Fills and opens the track info dialog of an Audio100945 activity from the metadata of a file
 * lookup. onTrackInfo closes dialog 3 and hides progress. It takes title and description from the
 * item, and artist, album and year from the metadata. The stream status is always cleared before
 * the views, the menu and dialog 2 are updated.
 */
package com.seltatix.indiafmradios;

final class Audio100945TrackMetadataListener implements TrackInfoListener
{

    Audio100945TrackMetadataListener(Audio100945 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.trackInfoTitle = item.title;
        // Without metadata the fields are blanked, so values from an earlier track don't show.
        if(metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A file has no stream status, so this field is blank on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before the views are refreshed. showingTrackInfo is set before
        // updateMenu so the menu sees the new state.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateMenu();
        owner.showDialog(2);
    }

    final Audio100945 owner;
    final AudioItem item;
}
