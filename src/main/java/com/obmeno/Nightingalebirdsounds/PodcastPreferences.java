/*
 * getPlayerMode reads the player_mode key from the package's "_preferences" file and returns
 * STREAM when nothing is stored.
 */
package com.obmeno.Nightingalebirdsounds;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The listener's player settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PREF_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // PlayerMode constant.
        return PlayerMode.valueOf(prefs.getString(PREF_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
