/*
 * Reads the player type from a private preferences file. When no value has been stored, it falls
 * back to STREAM.
 */
package com.lantavel.shakira;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The playback settings: the player type.
 */
public final class PodcastPreferences
{
    private static final String NAME = "com.lantavel.shakira.PodcastPreferences";

    private PodcastPreferences() {}


    private static SharedPreferences preferences(Context context)
    { return context.getSharedPreferences(NAME, Context.MODE_PRIVATE); }


    /**
     * PlayerType.valueOf throws IllegalArgumentException if the stored string names no constant of
     * the enum.
     */
    public static PlayerType getPlayerType(Context context)
    { return PlayerType.valueOf(preferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name())); }
}
