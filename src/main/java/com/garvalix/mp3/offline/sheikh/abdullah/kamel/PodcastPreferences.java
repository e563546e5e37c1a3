package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences shared by the audio screens.
 */
public final class PodcastPreferences
{
    private static final String PREFERENCES_NAME = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
