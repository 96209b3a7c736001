/*
 * Receives the tags for one captured AudioItem and copies them into an Audio100909 activity. It
 * closes the progress dialog and takes the station name and URL from the item's title and
 * description. Artist, title and album come from the metadata, or are blanked when it is null. It
 * then updates the play state, marks the phone as playing, registers the play state receiver and
 * shows the track info dialog.
 */
package com.seltatix.indiafmradios;

final class Audio100909TrackMetadataListener implements TrackInfoListener
{
    final Audio100909 audio;
    final AudioItem item;

    Audio100909TrackMetadataListener(Audio100909 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        audio.removeDialog(Audio100909.DIALOG_PROGRESS);
        audio.removeRadioScanPromptRunnable();
        audio.stationName = item.title;
        // Null metadata blanks the track fields so no values from the previous station remain.
        // trackGenre is always cleared.
        if (metadata != null)
        {
            audio.trackArtist = metadata.artist;
            audio.trackTitle = metadata.title;
            audio.trackAlbum = metadata.album;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackTitle = "";
            audio.trackAlbum = "";
        }
        audio.trackGenre = "";
        audio.stationUrl = item.description;
        // The fields are set first, so updatePlayState() and showDialog(2) use the new station.
        audio.updatePlayState();
        audio.Phone_IsPlaying = true;
        audio.registerPlayStateReceiver();
        audio.showDialog(Audio100909.DIALOG_TRACK_INFO);
    }
}
