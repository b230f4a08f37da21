package com.lantavel.shakira;

/**
 * The download cache's settings.
 */
public final class CachePreferences
{
    private CachePreferences() {}


    /** Whether remote tracks may be downloaded into the cache. */
    public static boolean isCacheEnabled()
    { return true; }


    /** Whether tracks queued for the cache are downloaded without being asked again. */
    public static boolean isAutoDownloadEnabled()
    { return true; }
}
