/*
 * TrackInfoListener tied to one player and item. When metadata arrives it closes dialog 3 and ends
 * the lookup. It then copies the item's title and description and the metadata's artist, album and
 * year into the player's fields. Last it resets the scroll, marks the track ready and shows dialog
 * 2.
 */
package com.seltatix.indiafmradios;

final class Audioplayer_1590606531_40dd7994c7TrackMetadataListener
    implements TrackInfoListener
{

    final Audioplayer_1590606531_40dd7994c7 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // The fields are all assigned before trackReady is set and dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1590606531_40dd7994c7.endTrackInfoLookup(outer);
        outer.streamUrl = item.title;
        // Null metadata clears artist, album and genre to empty strings, so no values from an
        // earlier track remain.
        if(trackmetadata != null)
        {
            outer.artist = trackmetadata.artist;
            outer.album = trackmetadata.album;
            // genre gets the metadata's year value, not a genre field.
            outer.genre = trackmetadata.year;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        // programName is always cleared, with or without metadata.
        outer.programName = "";
        outer.imageUrl = item.description;
        Audioplayer_1590606531_40dd7994c7.resetTrackInfoScroll(outer);
        outer.trackReady = true;
        Audioplayer_1590606531_40dd7994c7.beforeShowingTrackInfo(outer);
        outer.showDialog(2);
    }

    Audioplayer_1590606531_40dd7994c7TrackMetadataListener(Audioplayer_1590606531_40dd7994c7 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }
}
