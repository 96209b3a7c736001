/*
 * Receives the metadata lookup result for one station item and copies the item's station name and
 * stream URL into the activity's info fields, along with the artist, title and album tags. It then
 * closes dialog 3 and opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audio100889TrackMetadataListener implements TrackInfoListener {
    final Audio100889 activity;
    final AudioItem item;
    
    Audio100889TrackMetadataListener(Audio100889 audio100889, AudioItem audioitem) {
        activity = audio100889;
        item = audioitem;
    }

  @Override
  public final void onTrackInfo(TrackMetadata trackmetadata) {
    activity.removeDialog(3);
    Audio100889.cancelTrackInfoLookup(activity);
    activity.infoStationName = item.name;
    // A null result still shows the dialog, with empty tags rather than null strings.
    if (trackmetadata != null) {
      activity.infoArtist = trackmetadata.artist;
      activity.infoTitle = trackmetadata.title;
      activity.infoAlbum = trackmetadata.album;
    } else {
      activity.infoArtist = "";
      activity.infoTitle = "";
      activity.infoAlbum = "";
    }
    activity.infoComment = "";
    activity.infoStreamUrl = item.url;
    Audio100889.updateTrackInfoViews(activity);
    activity.infoDialogRequested = true;
    Audio100889.refreshTrackInfoState(activity);
    activity.showDialog(2);
  }
}
