/*
 * Each request runs on the IntentService worker thread. It picks the target folder from the type,
 * writes a file named after the track, registers that file in MediaStore with the flag for the
 * type, and makes it the default. The result name starts as RINGTONE_SET and becomes ERROR only on
 * an IOException; the broadcast action is PREFIX followed by that name.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). The track (AUDIO_ITEM) is copied into the public Ringtones, Notifications or Alarms
 * folder: an asset from beside the playlist (AUDIO_FOLDER), a remote file from the cache or else
 * from its URL. The copy is entered in MediaStore and made the default of that type. The answer
 * is the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Used both for the extra keys read here and for the broadcast actions sent, so senders and
     * receivers must use the same prefix.
     */
    private static final String PREFIX = "com.seltatix.indiafmradios.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without RINGTONE_TYPE is treated as a ringtone request.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Only an IOException changes this to ERROR. Any other exception escapes before the
        // broadcast at the end, so no answer is sent.
        String result = "RINGTONE_SET";
        try {
            // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other value,
            // TYPE_RINGTONE included, goes to Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(
                    (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs() is ignored. If the folder cannot be made, opening the output
            // file throws an IOException and the answer is ERROR.
            dir.mkdirs();
            // The file takes the last segment of the track's URI, so a path ending in
            // /tracks/song.mp3 gives song.mp3. An earlier copy with the same name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // The cache is looked up even for assets, but its result is used only for remote
            // tracks. Asset wins first, then a cached copy, then a download.
            String cached = AudioService.getCachedFile(item.uri);
            if (item.isAsset()) {
                copy(AudioService.openAsset(this, folder, item.uri).createInputStream(), file);
            } else if (cached != null) {
                copy(new FileInputStream(cached), file);
            } else {
                // The listener gives fixed answers: the largest int as chunk size, false from
                // every progress call, and the total size is ignored.
                Downloader.download(item.uri, file, "audio/*", Collections.singletonList("text/html"),
                        new Downloader.Listener() {
                            @Override
                            public int getChunkSize() {
                                return Integer.MAX_VALUE;
                            }

                            @Override
                            public boolean onProgress(long progressBytes) {
                                return false;
                            }

                            @Override
                            public void setTotalBytes(long totalBytes) {
                            }
                        });
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file's extension, for example mp3 maps to audio/mpeg.
            // An unknown extension yields null, which is stored as is.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // Exactly one of the three type flags is true for the three known types. An unknown
            // type leaves all three false but still uses the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The entry is marked as not music, whatever the type.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // An earlier copy of the same file is replaced in MediaStore.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri uri = getContentResolver().insert(table, values);
            // A failed insert is turned into an IOException so it ends in the same ERROR answer as
            // a failed copy.
            if (uri == null) {
                throw new IOException("MediaStore did not take " + path);
            }
            // The content URI just inserted, not the file path, becomes the default for the chosen
            // type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent on both success and IOException, so a caller waiting for either action gets one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    /**
     * Copies in 8 KiB chunks until read() returns -1, truncating any existing file. Both streams
     * are closed in the finally block, the output first, even when a read or write throws.
     */
    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
