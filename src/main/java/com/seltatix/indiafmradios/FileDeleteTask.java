/*
 * Runs File.delete on the first path passed to execute, on AsyncTask's worker thread, and hands
 * the result to the listener on the main thread.
 */
package com.seltatix.indiafmradios;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; delete gives false for a missing file or one that cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
