/*
 * Copies four tags out of a MediaMetadataRetriever whose data source the caller has already set,
 * giving a new object on each read.
 */
package com.seltatix.indiafmradios;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A file's tags, as AssetInfoTask and StreamInfoTask read them. A field is null when the file has
 * no such tag; a null TrackMetadata means the file could not be read.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's data source, then releases the retriever. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata tags = new TrackMetadata();

        // extractMetadata gives null for a tag the file lacks, which is what leaves a field null.
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tags;
    }
}
