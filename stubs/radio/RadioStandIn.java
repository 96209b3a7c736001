/*
 * Radio stand-in: not part of the app. A small SHOUTcast-like HTTP server on localhost, written from
 * its callers (the stations' stream entries, the track info task, the remote-file, playlist-link and
 * cache jobs), so that every station's http://localhost:8800/... address answers on this machine.
 *
 *   /stream               the audio file src/main/assets/sample.mp3, looped at about its bitrate
 *   /7.html               the SHOUTcast v1 status line from the server's own live state:
 *                         CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *   /files/sample.mp3     the same file, once
 *   /files/playlist.m3u   stubs/radio/playlist.m3u, whose entry points back at /stream
 *
 * Run from the project folder: java stubs/radio/RadioStandIn.java [port] [maxListeners]
 * Tests start it themselves: RadioStandIn server = RadioStandIn.start(8800); ... server.close();
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioStandIn implements Closeable {
    static final Path AUDIO = Paths.get("src/main/assets/sample.mp3");
    static final Path PLAYLIST = Paths.get("stubs/radio/playlist.m3u");

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final byte[] audio;
    private final int bitrate;
    private final String title;
    private final int maxListeners;
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    private RadioStandIn(int port, int maxListeners) throws IOException {
        this.audio = Files.readAllBytes(AUDIO);
        this.bitrate = bitrateOf(audio);
        this.title = titleOf(audio, AUDIO.getFileName().toString());
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    public static RadioStandIn start(int port) throws IOException {
        return new RadioStandIn(port, 32);
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        RadioStandIn radio = new RadioStandIn(port, args.length > 1 ? Integer.parseInt(args[1]) : 32);
        System.out.println("Radio stand-in on http://localhost:" + port + "/stream (" + radio.bitrate
                + " kbps, \"" + radio.title + "\"); Ctrl-C stops it.");
    }

    /** The status line, from the open /stream connections: unique listeners are distinct client addresses. */
    synchronized String statusLine() {
        // STREAMSTATUS is always 1 and SONGTITLE always the sample file's own title here, whereas
        // a SHOUTcast server reports 0 while no source is connected and gives the title the source
        // is currently sending.
        return listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                + new HashSet<>(listeners).size() + "," + bitrate + "," + title;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream"))
                stream(exchange);
            else if (path.equals("/7.html"))
                send(exchange, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/files/sample.mp3"))
                send(exchange, "audio/mpeg", audio);
            else if (path.equals("/files/playlist.m3u"))
                send(exchange, "audio/x-mpegurl", Files.readAllBytes(PLAYLIST));
            else
                exchange.sendResponseHeaders(404, -1);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Loops the file, a quarter second of audio at a time, until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            // A listener is counted even when maxListeners are already connected, so the status
            // line can show more current listeners than the maximum; a SHOUTcast server turns away
            // listeners past its limit.
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Radio stand-in");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // The Icy-MetaData request header is ignored and no icy-metaint header is sent, so the
            // stream never carries in-band title updates, unlike a SHOUTcast server, which
            // interleaves metadata blocks for clients that ask for them.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            for (int at = 0; ; at = (at + chunk) % audio.length) {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    /** Bitrate in kbps from the first MPEG audio frame header after an ID3v2 tag (Layer III tables). */
    static int bitrateOf(byte[] mp3) {
        int i = 0;
        if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3')
            i = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        for (; i + 2 < mp3.length; i++) {
            if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe0) == 0xe0) {
                int index = (mp3[i + 2] & 0xf0) >> 4;
                boolean mpeg1 = (mp3[i + 1] & 0x18) == 0x18;
                int[] kbps = mpeg1 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                        : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
                return index < kbps.length ? kbps[index] : 0;
            }
        }
        return 0;
    }

    /** The ID3v1 title at the file's end, else the file name without its extension. */
    static String titleOf(byte[] mp3, String fileName) {
        int at = mp3.length - 128;
        if (at >= 0 && mp3[at] == 'T' && mp3[at + 1] == 'A' && mp3[at + 2] == 'G') {
            String tag = new String(mp3, at + 3, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
            if (!tag.isEmpty())
                return tag;
        }
        return fileName.replaceFirst("\\.[^.]*$", "");
    }
}
