package com.ixlerel.dev529291.app899475;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, read from the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE_KEY = "playerType";

    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
