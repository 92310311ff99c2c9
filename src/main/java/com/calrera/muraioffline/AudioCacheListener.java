package com.calrera.muraioffline;

/**
 * Marker for the owner of the audio cache.
 */
public interface AudioCacheListener
{
}
