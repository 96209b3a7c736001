/*
 * Performs a blocking HTTP request into a local file. The address, status and content type are all
 * checked before the file is opened. The body is then streamed in 8 KB blocks, and the listener is
 * asked for progress at chunk boundaries and once more at the end.
 */
package com.seltatix.indiafmradios;

import android.webkit.URLUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Copies a URL into a file, reporting progress in chunks to a listener that may cancel. */
public final class Downloader {

    public interface Listener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** @return true to cancel the download */
        boolean onProgress(long progressBytes);

        /** Called once the size is known, before any progress; -1 when the server gives none. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * A response that is not 2xx, or whose content type is one of unacceptableMimeTypes, fails
     * with an IOException and writes no file. A cancelled download returns with the partial file
     * removed.
     */
    public static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
            Listener listener) throws IOException {
        URL url = new URL(from);
        // The URL is parsed first, so a malformed address raises MalformedURLException, itself an
        // IOException, before this check is reached.
        if (!URLUtil.isNetworkUrl(from)) {
            throw new IOException("Not an HTTP address: " + from);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + from);
            }
            // getContentLength gives -1 when the length is unknown or does not fit in an int.
            listener.setTotalBytes(connection.getContentLength());

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextReport = listener.getChunkSize();
                int count;
                // The boundary is tested after each read, so a report lands on the first read that
                // crosses it. With a chunk size of 100000 and full 8192-byte reads, the first
                // report comes at 106496 bytes and the next boundary is 206496.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        cancelled = listener.onProgress(total);
                        nextReport = total + listener.getChunkSize();
                    }
                }
                // Unless cancelled, a final report with the full total is always made, so even an
                // empty body yields onProgress(0).
                if (!cancelled) {
                    cancelled = listener.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
