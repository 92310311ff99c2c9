/*
 * Implementations such as TrackInfoTagCallback receive the result of a tag lookup through this one
 * method.
 */
package com.calrera.muraioffline;

/**
 * Receives a track's tags on the main thread; null when the track has none.
 */
public interface TagInfoCallback {
    void onTagInfo(TagInfo tagInfo);
}
