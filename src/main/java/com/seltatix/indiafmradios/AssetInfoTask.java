/*
 * Reads tags from an asset file in the background and hands the resulting TrackMetadata, or null
 * after a runtime failure, to the listener in onPostExecute.
 */
package com.seltatix.indiafmradios;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file, opened with AssetManager.openFd, and hands them to the listener. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // An openFd descriptor can point into a larger file, so the start offset and length
            // select the asset's bytes. Only the first descriptor passed to execute is used.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever and the descriptor are each released in their own try, so a failure in
            // one still lets the other close on every path.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
