/*
 * Collects the artist, album and year strings that a MediaMetadataRetriever reports for its
 * current source.
 */
package com.calrera.muraioffline;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track.
 */
public class TagInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's source; null when it has none. */
    static TagInfo read(MediaMetadataRetriever retriever) {
        TagInfo tagInfo = new TagInfo();
        tagInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tagInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tagInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A TagInfo comes back whenever at least one tag exists, and the missing ones stay null,
        // so callers must still check each field.
        if (tagInfo.artist == null && tagInfo.album == null && tagInfo.year == null) {
            return null;
        }
        return tagInfo;
    }
}
