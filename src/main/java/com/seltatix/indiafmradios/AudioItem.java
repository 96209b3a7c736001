/*
 * Parcelable value object for one track, whose Type decides how it is handled. The Type enum maps
 * the lower-case track-type words to constants and back. Identity goes by type and uri only, so
 * items that differ in title or tags still count as one track.
 */
package com.seltatix.indiafmradios;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its title, description, uri and the type parsed from the station's
 * track-type word. Items are made by Playlist.PlaylistExpander and Playlist.PlaylistLoader.
 */
public class AudioItem implements Parcelable {

    /**
     * The track-type words of the <code>_track_types</code> arrays: <code>stream</code> (a live
     * stream), <code>asset</code> (a file in the app's assets), <code>remote</code> (a file URL
     * that can be downloaded) and <code>playlist</code> (a playlist link that a playlist manager
     * expands into streams). NONE is the type of the empty item.
     */
    public enum Type {
        STREAM, ASSET, REMOTE, PLAYLIST, NONE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** @throws IllegalArgumentException for a word that is not a track type */
        public static Type parse(String word) {
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        String word() {
            // The inverse of parse for a clean word: REMOTE gives "remote".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Its public fields can be written, and any write changes the empty item for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.NONE);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String album;
    public String artist;
    public String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no item" value, one shared object. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Example: two STREAM items with one uri and different titles are the same, while a STREAM
        // and a REMOTE with one uri are not. Two null uris match.
        return other != null && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** A file packaged in the app's assets, not a URL. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The uri is a web address (stream, remote file or playlist link). */
    public boolean isRemote() {
        // ASSET and NONE are the only types that are not remote.
        return type == Type.STREAM || type == Type.REMOTE || type == Type.PLAYLIST;
    }

    /** A remote file; live streams are neither downloadable nor cacheable. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** A live stream: shows stream info instead of track tags, and its uri goes in a share text. */
    public boolean isStreamable() {
        return type == Type.STREAM;
    }

    /** The uri is a web link that may be put in a share text. */
    public boolean isShareable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel: uri, title, description, type name, album,
        // artist, year. Changing one side alone shifts every later field.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the constructor's
            // uri, title, description order, which is also the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
