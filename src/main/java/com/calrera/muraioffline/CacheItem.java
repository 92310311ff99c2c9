/*
 * Plain mutable record read and set field by field by the cache code; empty() returns a new
 * instance each time, with the flag false, no file name and state NONE.
 */
package com.calrera.muraioffline;

/**
 * One entry of an AudioCacheMap: the cached file of a remote track and its state.
 */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** Kept-offline flag. */
    public boolean downloaded;
    /** Name of the cached file inside the cache directory. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Value stored through AudioCacheService.setItemSize. */
    int size;
    String tempPath;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
