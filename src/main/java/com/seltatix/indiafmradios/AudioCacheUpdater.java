/*
 * IntentService that marks one track as downloaded in a named cache file and saves that file. It
 * takes the registered map, or else loads the file into a new one and registers it, so later
 * requests and saves share it. Each of the three setters reports to the map's status listener.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download finished for another cache file than the current one. The
 * entry KEY of cache file AUDIO_CACHE_FILENAME is marked downloaded at PATH, and the file is
 * written back. The reply, SAVED or ERROR, carries the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.seltatix.indiafmradios.extra.KEY");
        String path = intent.getStringExtra("com.seltatix.indiafmradios.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Only a missing file is tolerated. Any other read error reaches the outer catch,
                // the reply is ERROR and the map is not registered.
                try {
                    cache.load(this, filename);
                } catch (FileNotFoundException e) {
                    // a cache file not saved yet starts empty
                }
                AudioCacheService.registerCache(filename, cache);
            }
            // Only the name part of PATH is kept, and getPath rebuilds the full path under the
            // audio_cache directory.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            cache.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.seltatix.indiafmradios.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, AUDIO_CACHE_FILENAME included.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
