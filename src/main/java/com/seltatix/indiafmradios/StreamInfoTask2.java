/*
 * Turns a stream address into its status-page address, fetches that page on AsyncTask's worker
 * thread and parses it with TrackInfo.parse. doInBackground leaves the uri and a failure code in
 * fields that onPostExecute reads on the main thread, where the listener gets onError before the
 * result.
 */
package com.seltatix.indiafmradios;

import android.webkit.URLUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status line from <code>http://host:port/7.html</code> of the
 * stream's address and hands it to the listener as a TrackInfo. On failure the listener first gets
 * onError with the stream's uri and a code, then onResult(null). Codes: -1 the page is not a status
 * line, -3 the address has no status page (not an http address, or an HTTP error answer): the stream
 * is not worth asking again; -2 the server could not be reached or read, which may pass.
 */
public class StreamInfoTask2 extends TrackInfoTask<String, TrackInfo> {
    public interface ResultListener {
        void onResult(TrackInfo info);

        void onError(String uri, int code);
    }

    private final ResultListener listener;
    private String uri;
    private int code;

    public StreamInfoTask2(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];

        URL page;
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(uri);
            // Only http and https addresses go on; any other scheme that URL accepts is -3 without
            // a connection.
            if (!URLUtil.isNetworkUrl(uri)) {
                code = -3;
                return null;
            }
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            code = -3;
            return null;
        }

        try {
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A SHOUTcast server sends the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = -3;
                return null;
            }

            ByteArrayOutputStream html = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];

            // Stops at end of stream or once 8192 bytes are held; the check comes before each
            // write, so up to 8192 + 1023 bytes may be kept.
            for (int n; (n = in.read(buffer)) > 0 && html.size() < 8192; )
                html.write(buffer, 0, n);

            TrackInfo info = TrackInfo.parse(html.toString("UTF-8"));

            // Read only when parse returned null, which makes -1 mean the page was not a status
            // line.
            code = -1;
            return info;
        } catch (IOException e) {
            code = -2;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null)
            listener.onError(uri, code);

        listener.onResult(info);
    }
}
