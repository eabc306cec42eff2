/*
 * getPlayerType ignores its context and always returns PlayerType.STREAM, so no stored setting is
 * read.
 */
package com.ixlerel.dev529291.app899475;

import android.content.Context;

/**
 * The user's player settings. Only the streaming player exists, so there is nothing to choose.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
