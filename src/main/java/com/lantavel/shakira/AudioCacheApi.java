package com.lantavel.shakira;

/**
 * The download cache of remote tracks, as the album screens hold it; AudioCacheService implements it.
 */
public interface AudioCacheApi
{
    /** Told each change of a cached item's state. */
    interface CacheStatusListener
    {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
