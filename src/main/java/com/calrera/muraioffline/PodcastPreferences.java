/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.calrera.muraioffline;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerType name;
        // the default is stored as its name, so it round-trips.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
