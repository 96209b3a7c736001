/*
 * StreamInfoTask calls it from onPostExecute, on the main thread.
 */
package com.seltatix.indiafmradios;

/** Receives the tags read by AssetInfoTask or StreamInfoTask, once; null when none could be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackMetadata metadata);
}
