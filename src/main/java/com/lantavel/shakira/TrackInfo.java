package com.lantavel.shakira;

/**
 * The tags of an audio file: artist, album and year.
 */
public class TrackInfo
{
    public String artist = "";
    public String album = "";
    public String year = "";
}
