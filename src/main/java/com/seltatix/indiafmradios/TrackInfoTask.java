package com.seltatix.indiafmradios;

import android.os.AsyncTask;

/**
 * The common base of the track info tasks (StreamInfoTask2, AssetInfoTask, StreamInfoTask): the
 * activities keep the running one in a TrackInfoTask field, to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
