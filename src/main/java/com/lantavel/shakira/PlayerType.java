package com.lantavel.shakira;

/**
 * How the audio service plays a track: streamed by the media player.
 */
public enum PlayerType
{
    STREAM
}
