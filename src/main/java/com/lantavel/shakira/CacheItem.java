package com.lantavel.shakira;

/**
 * One remote track of the download cache: the name of its copy in the cache folder, its size, whether the copy is
 * saved, its state.
 */
public class CacheItem
{
    /**
     * READY -> QUEUED -> DOWNLOADING -> DOWNLOADED, QUEUED or DOWNLOADING -> CANCELLED, any -> ERROR; the screens
     * also mark the track NONE, PLAYING, STREAMING, PAUSED or STOPPED.
     */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        PAUSED, STOPPED }

    public String fileName = "";
    public int size;
    public boolean saved;
    public CacheState state = CacheState.NONE;


    /** The item of a track the cache doesn't hold. */
    public static CacheItem empty()
    { return new CacheItem(); }
}
