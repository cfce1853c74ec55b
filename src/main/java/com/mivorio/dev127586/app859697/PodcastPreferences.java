/*
 * Reads the chosen player type from private shared preferences, falling back to STREAM when no
 * value is stored.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;

/**
 * The user's playback settings, kept in the app's "PodcastPreferences" shared preferences.
 */
final class PodcastPreferences {

    static final String PREFS_NAME = "PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException rather than fall back.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
