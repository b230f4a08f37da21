package com.lantavel.shakira;

/**
 * Told the tags of a track once read; null when the track has none that can be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
