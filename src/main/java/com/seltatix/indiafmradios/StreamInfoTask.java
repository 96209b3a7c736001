/*
 * Runs on AsyncTask's worker thread to open the URL passed first with a MediaMetadataRetriever and
 * read its tags through TrackMetadata.read. The result reaches the listener on the main thread in
 * onPostExecute; any runtime failure yields null.
 */
package com.seltatix.indiafmradios;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote (downloadable) audio file from its URL and hands them to the listener. */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // An empty header map, so no extra request headers are sent; only uris[0] is read.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
