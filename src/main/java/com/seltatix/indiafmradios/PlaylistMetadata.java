/*
 * Holds playlist metadata as public string fields plus two int resource ids, and copies all of
 * them between two instances by reflection. fields() finds the instance fields and copyTo() walks
 * that list, so a new field needs no change to either method.
 */
package com.seltatix.indiafmradios;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields a Playlist shares with its PlaylistExpander: the id, the title and the
 * metadata that the playlist managers copy from an old playlist to the expander. build() copies
 * them to the new playlist and PlaylistLoader saves them, so a field added here goes along.
 */
class PlaylistMetadata {
    /** The playlist id, such as "Audio100889/playlist_0"; managers broadcast it as PLAYLIST_ID. */
    public String id;
    public String title;
    /** Class name of the activity the playlist belongs to. */
    public String ownerClassName;
    /** Folder of the playlist's audio files, handed to SetRingtoneService as AUDIO_FOLDER. */
    public String folder;
    public String description;
    public String category;
    public String author;
    public String creator;
    public String genre;
    public String language;
    public String image;
    public String imageUrl;
    public String info;
    public String annotation;
    public String artwork;
    public String version;
    public String source;
    /** Further metadata, each copied by one or two managers only. */
    public String age, ageMillis, album, artist, autoAdvance, autoPlay, baseUrl, checksum, comment;
    public String coverArt, createdDate, date, defaultMetadata, defaultPrefix, defaultSuffix;
    public String descriptionBase, descriptions, expiryDate, extras, favicon, fileUrl;
    public String files, icon, iconUrl, link, loadedDate, location, locations, maxAgeMins;
    public String maxConcurrentTracks, mediaBase, mediaType, mode, modifiedDate, names, options;
    public String position, publisherId, refreshAfterExpiryMode, region, repeat, retries, rootPath;
    public String settings, shuffle, slug, sourcePath, startLocalTime;
    public String subtitle, tag, timestampMillisecs, titleBase, titles, trackType, trackTypes;
    public String tracks, tracksBaseUrl, type, typeBase, types, url, whatsNew, xmlTag;
    public int bitmapResId;
    public int smallIconResId;

    /**
     * Lists every instance field declared in this class, in the order getDeclaredFields() returns,
     * which reflection does not fix. Fields that only a subclass declares are not included.
     */
    static List<Field> fields() {
        List<Field> list = new ArrayList<Field>();
        for (Field field : PlaylistMetadata.class.getDeclaredFields()) {
            // Static and synthetic fields are skipped, so only fields written in the source are
            // copied.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                list.add(field);
            }
        }
        return list;
    }

    /**
     * Sets every field of other to this object's value, overwriting what was there, nulls and zero
     * ids included. Strings are shared by reference, which is harmless because they are immutable.
     */
    void copyTo(PlaylistMetadata other) {
        try {
            for (Field field : fields()) {
                field.set(other, field.get(this));
            }
        } catch (IllegalAccessException e) {
            // The fields are public, so access should not fail. If it does, the exception is
            // rethrown unchecked, and other may be left partly copied.
            throw new IllegalStateException(e);
        }
    }
}
