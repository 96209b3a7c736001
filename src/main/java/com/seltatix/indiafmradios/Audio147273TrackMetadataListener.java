/*
 * Handles the metadata lookup result for one AudioItem on Audio147273. It closes dialog 3 and ends
 * the lookup, then fills the trackInfo fields from the item and, when present, from the metadata's
 * artist, album and year. Last it resets the scroll, sets showingTrackInfo, runs
 * beforeShowingTrackInfo and shows dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio147273TrackMetadataListener implements TrackInfoListener {
    final Audio147273 activity;
    final AudioItem item;

    Audio147273TrackMetadataListener(Audio147273 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata param1TrackMetadata) {
      this.activity.removeDialog(3);
      Audio147273.endTrackInfoLookup(this.activity);
      // The local only holds this.activity again before each assignment below, so every write
      // lands on the same activity.
      Audio147273 audio147273;
      this.activity.trackInfoTitle = this.item.title;
      // With no metadata, the artist, album and year are cleared. This stops values from an
      // earlier item showing.
      if (param1TrackMetadata != null) {
        audio147273 = this.activity;
        audio147273.trackInfoArtist = param1TrackMetadata.artist;
        audio147273 = this.activity;
        audio147273.trackInfoAlbum = param1TrackMetadata.album;
        audio147273 = this.activity;
        audio147273.trackInfoYear = param1TrackMetadata.year;
      } else {
        audio147273 = this.activity;
        audio147273.trackInfoArtist = "";
        audio147273 = this.activity;
        audio147273.trackInfoAlbum = "";
        audio147273 = this.activity;
        audio147273.trackInfoYear = "";
      } 
      // The Shoutcast field is blank on both branches, since this path carries no stream info.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio147273.resetTrackInfoScroll(this.activity);
      // showingTrackInfo is set before showDialog(2), so the dialog is built from the filled fields.
      this.activity.showingTrackInfo = true;
      // Runs after showingTrackInfo is already true, the reverse of the no-metadata runnable's
      // order.
      Audio147273.beforeShowingTrackInfo(this.activity);
      this.activity.showDialog(2);
    }
  }
