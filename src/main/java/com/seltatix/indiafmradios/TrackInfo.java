/*
 * Holds one status snapshot in public fields filled by parse, which strips the page's tags and
 * splits the rest on commas. empty() always returns the same instance, whose numbers are all 0 and
 * whose title is empty.
 */
package com.seltatix.indiafmradios;

/**
 * A live stream's SHOUTcast status: the seven values of the server's v1 status line
 * (<code>http://host:port/7.html</code>), read by StreamInfoTask2.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /** STREAMSTATUS: any non-zero value means the stream is on the air. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    /** The "no info" value, one shared object: callers compare it with ==. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses <code>&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;</code>; the song title comes last and
     * may hold commas. Null when the page is not such a line.
     */
    static TrackInfo parse(String html) {
        // The limit of 7 keeps every comma from the seventh field on: 5,1,10,100,4,128,Song, live
        // gives the title "Song, live". An empty page splits into one value and so gives null.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (values.length < 7)
            return null;

        TrackInfo info = new TrackInfo();

        // Any number that does not parse, a blank field included, makes the whole line invalid.
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }

        info.songTitle = values[6].trim();
        return info;
    }
}
