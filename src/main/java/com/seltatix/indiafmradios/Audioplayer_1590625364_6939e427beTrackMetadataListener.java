/*
 * Listener bound to one AudioItem that, on receiving metadata, closes dialog 3 and ends the
 * lookup. It then copies the station name, the item's description and the artist, title and album
 * into the activity's info fields, and opens dialog 2.
 */
package com.seltatix.indiafmradios;

final class Audioplayer_1590625364_6939e427beTrackMetadataListener
    implements TrackInfoListener
{

    final Audioplayer_1590625364_6939e427be outer;
    final AudioItem item;

    Audioplayer_1590625364_6939e427beTrackMetadataListener(Audioplayer_1590625364_6939e427be outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Null metadata blanks the fields so details from a previous station do not show. infoReady is
     * set only after every field is filled, just before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        Audioplayer_1590625364_6939e427be.endTrackInfoLookup(outer);
        outer.infoStation = item.title;
        if(trackmetadata != null)
        {
            outer.infoArtist = trackmetadata.artist;
            outer.infoTitle = trackmetadata.title;
            outer.infoAlbum = trackmetadata.album;
        } else
        {
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
        }
        // Comment is blanked on both branches, because the metadata supplies only artist, title
        // and album here.
        outer.infoComment = "";
        outer.infoUrl = item.description;
        Audioplayer_1590625364_6939e427be.resetTrackInfoScroll(outer);
        outer.infoReady = true;
        // Here beforeShowingTrackInfo runs after infoReady is set, the reverse of the order in
        // ShowTrackInfoRunnable.
        Audioplayer_1590625364_6939e427be.beforeShowingTrackInfo(outer);
        outer.showDialog(2);
    }
}
