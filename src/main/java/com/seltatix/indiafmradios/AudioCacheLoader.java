/*
 * IntentService that loads one cache file into memory on its worker thread, one request at a time,
 * and reports by local broadcast whose action is the broadcast prefix plus the result word. A map
 * already registered under the name takes the file's entries on top of its own, so entries held
 * only in memory stay. A fresh map gets no delete listener.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache file (FILENAME, an app-private file) into the map AudioCacheService has
 * registered under that name, registering a new map if there is none, and answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.load(this, filename);
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // Example: a missing file gives the action ending in broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.seltatix.indiafmradios.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.seltatix.indiafmradios.extra.FILENAME", filename);
        reply.putExtra("com.seltatix.indiafmradios.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.seltatix.indiafmradios.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
