/*
 * Downloads one URL per queued intent into a local file on the IntentService worker thread, and
 * reports each stage through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the extras and records the current source URI and timestamp. It
 * then calls downloadFile, which holds a Wi-Fi lock while Downloader.download streams the data and
 * calls back into a ProgressListener. Cancel intents arrive through onStartCommand on the main
 * thread and set the shared cancelled flags, which the listener returns to the downloader at its
 * next progress callback.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * These are written by onHandleIntent on the worker thread and read by onStartCommand on the
     * main thread, hence volatile. lastTimestamp and sourceUri decide whether a cancel request
     * targets the running download.
     */
    private volatile long lastTimestamp;
    private volatile String sourceUri;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file, or null when from or to is null or an IOException occurs. When to
     * is a directory, the file name is guessed from the URL, and a failed guess throws
     * IllegalArgumentException, which is not caught here.
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean forceUpdate, Intent originalIntent) {
        File savePath = null;
        if (from != null && to != null) {
            File f = new File(to);
            if (f.isDirectory()) {
                String fileName = URLUtil.guessFileName(from, null, null);
                if (fileName != null) {
                    f = new File(f, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            if (forceUpdate || !f.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    Context context = getApplicationContext();
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the one release in the finally
                        // block frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch(UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }
                    String toPath = f.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.seltatix.indiafmradios.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(originalIntent != null) {
                        broadcastIntent.putExtras(originalIntent.getExtras());
                    }
                    broadcastIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", from);
                    broadcastIntent.putExtra("com.seltatix.indiafmradios.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // A fresh listener is created for each download and kept in the field so
                    // onStartCommand and onDestroy can flag it as cancelled mid-download. It gets
                    // a copy of the request intent for its progress broadcasts.
                    progressListener = new ProgressListener(from, new Intent(originalIntent));
                    Downloader.download(from, f, acceptHeader, unacceptableMimeTypes, progressListener);
                    savePath = f;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(from, ex.getMessage(), originalIntent);
                } finally {
                    if(wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                // With forceUpdate false and an existing file, nothing is fetched or broadcast
                // here, and the existing file is returned.
                savePath = f;
            }
        }
        return savePath;
    }

    ProgressListener progressListener;
    /**
     * The callback handed to Downloader.download learns the total size, sets how many bytes pass
     * between reports, and turns each report into a PROGRESS broadcast.
     */
    final class ProgressListener implements Downloader.Listener {

        private long totalBytes;
        private String fromUri;
        boolean cancelled;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Reports progress every 5% of the total, but at least every 2 MB
        @Override
        public final int getChunkSize() {
            // For example, a 100 MB total gives 5 MB chunks, while a 10 MB total gives 512 KB,
            // which is raised to 2 MB. Before setTotalBytes is called the total is 0, which also
            // gives 2 MB.
            double oneTwentieth = ((double) totalBytes) * 0.05;
            return Math.max((int)oneTwentieth, 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true goes back to the downloader on
            // every call.
            if(!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Each broadcast helper copies the request's extras first and then sets its own keys, so the
     * caller's extras travel with the reply.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.seltatix.indiafmradios.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", fromUri);
        intent.putExtra("com.seltatix.indiafmradios.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.seltatix.indiafmradios.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.seltatix.indiafmradios.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", fromUri);
        intent.putExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.seltatix.indiafmradios.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled when the service is torn down.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still blocked in a download.
        if(intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.seltatix.indiafmradios.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.seltatix.indiafmradios.extra.TIMESTAMP", 0);
                // A zero timestamp on either side cancels; otherwise the cancel must not predate
                // the running request. For example, a cancel stamped 100 against a download
                // stamped 200 is ignored.
                boolean shouldCancel = (timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp);
                // A null URI cancels whatever is running, while an empty URI or one different from
                // sourceUri cancels nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && shouldCancel)) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel intents included, is still passed to IntentService and so is queued
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sourceUri = intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI");
        lastTimestamp = intent.getLongExtra("com.seltatix.indiafmradios.extra.TIMESTAMP", 0);
        String sourcePath = intent.getStringExtra("com.seltatix.indiafmradios.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.seltatix.indiafmradios.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =  intent.getStringArrayListExtra("com.seltatix.indiafmradios.extra.UNACCEPTABLE_MIME_TYPES");
        boolean forceUpdate = intent.getBooleanExtra("com.seltatix.indiafmradios.extra.OVERWRITE", true);

        if(sourceUri == null || sourcePath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File newFile = downloadFile(sourceUri, sourcePath, acceptHeader, unacceptableMimeTypes, forceUpdate, intent);
        // A cancel wins over a finished download. A null file without a cancel needs no broadcast
        // here, because downloadFile already sent ERROR.
        if(cancelled) {
            broadcastCancelled(sourceUri, intent);
        } else if(newFile != null) {

            String newPath = newFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.seltatix.indiafmradios.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", sourceUri);
            broadcastIntent.putExtra("com.seltatix.indiafmradios.extra.TO_PATH", newPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
