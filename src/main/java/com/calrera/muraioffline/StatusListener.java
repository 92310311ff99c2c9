/*
 * Callback that receives a cache item's key together with its new CacheState.
 */
package com.calrera.muraioffline;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState status);
}
