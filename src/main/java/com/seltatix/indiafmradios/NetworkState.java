/*
 * Static checks report whether a network is connected, whether it is Wi-Fi or mobile, whether it
 * is unmetered, and whether app-private storage is writable. Every check goes through the
 * application Context saved by init, so init must have run in this process first; until then
 * appContext is null and any check throws NullPointerException. Each call asks ConnectivityManager
 * afresh, so no answer is cached between calls.
 */
package com.seltatix.indiafmradios;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * The network and storage state the cache decisions rest on. The checks take no Context: the
 * services that use the cache (AudioCacheService, AudioService, SetRingtoneService) call init
 * in onCreate, so the activities' cache tasks, which run with the cache service bound, have it.
 */
public final class NetworkState {
    static Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        // Keeps the application Context rather than the caller's, so the service passed in is not
        // held after it is destroyed.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none, so every type check returns
        // false for it.
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isConnected() {
        return activeNetwork() != null;
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Downloads in the background only on a network that is not metered. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connection comes first; then a network the system reports as metered blocks background
        // downloads whatever its type, and an unmetered one allows them.
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }

    /** The cache directory can be written. */
    public static boolean isStorageAvailable() {
        // getFilesDir is the directory openFileInput and openFileOutput use, so this also covers
        // the files PlaylistLoader writes.
        return appContext.getFilesDir().canWrite();
    }
}
