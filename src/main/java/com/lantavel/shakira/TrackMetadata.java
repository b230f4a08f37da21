package com.lantavel.shakira;

/**
 * What a live stream's Shoutcast server says of it: online or not, the song playing, listeners and bitrate.
 */
public class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 when the stream is online, 0 when it is not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";


    /** The metadata of a track that has none. */
    public static TrackMetadata empty()
    { return EMPTY; }


    public String getSongTitle()
    { return songTitle; }
}
