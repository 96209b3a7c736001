/*
 * Fills the Audio100913 track info fields from a tag result for one captured item, then opens
 * dialog 2. Title and description come from the item; artist, album and year come from the tags,
 * or are blanks when none came back. The view is refreshed and the flag set before
 * updateTrackInfoDialog and showDialog run.
 */
package com.seltatix.indiafmradios;

final class Audio100913TrackMetadataListener
  implements TrackInfoListener
{
  final Audio100913 activity;
  final AudioItem item;

  Audio100913TrackMetadataListener(Audio100913 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata tags)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new info.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (tags != null)
    {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoAlbum = tags.album;
      this.activity.trackInfoYear = tags.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared for this item.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoView();
    this.activity.showingTrackInfo = true;
    this.activity.updateTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
