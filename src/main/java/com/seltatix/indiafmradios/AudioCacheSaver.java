/*
 * IntentService that writes one in-memory cache map to its file on a worker thread and reports by
 * local broadcast. It turns itself into a foreground service in onCreate, and the static
 * startForeground helper is shared with AudioCacheUpdater. The saver never creates a map: with
 * none registered under the name, the reply is ERROR.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file and answers SAVED or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so from Android O they
     * must show a notification at once. It goes on the channel AudioCacheService makes.
     */
    static void startForeground(Service service) {
        // Below Android O no notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();
            service.startForeground(IdGenerator.next(), notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        try {
            if (cache == null) {
                // A missing map becomes an IOException, so it reaches the same ERROR reply as a
                // failed write.
                throw new IOException("No cache registered under " + filename);
            }
            cache.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }

        // Only FILENAME is echoed, while the loader also passes MERGE_AND_DELETE.
        Intent reply = new Intent("com.seltatix.indiafmradios.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.seltatix.indiafmradios.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
