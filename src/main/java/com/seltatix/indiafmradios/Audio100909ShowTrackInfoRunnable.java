/*
 * Runnable that puts one AudioItem's station data into an Audio100909 activity, with all four
 * track tags blank, and then opens the track info dialog. The activity and item are captured at
 * construction and only read when run() executes.
 */
package com.seltatix.indiafmradios;

final class Audio100909ShowTrackInfoRunnable implements Runnable
{
    final Audio100909 audio;
    final AudioItem item;

    Audio100909ShowTrackInfoRunnable(Audio100909 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with empty track info.
        audio.removeDialog(Audio100909.DIALOG_PROGRESS);
        // Leaves the same state as Audio100909TrackMetadataListener with null metadata, except that the receiver is
        // registered before the fields are set.
        audio.removeRadioScanPromptRunnable();
        audio.registerPlayStateReceiver();
        // The station name and URL come from the item's title and description, the same item
        // fields the metadata listener uses.
        audio.stationName = item.title;
        audio.trackArtist = "";
        audio.trackTitle = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.stationUrl = item.description;
        audio.updatePlayState();
        audio.Phone_IsPlaying = true;
        audio.showDialog(Audio100909.DIALOG_TRACK_INFO);
    }
}
