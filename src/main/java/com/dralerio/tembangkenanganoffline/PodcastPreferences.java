/*
 * Reads the player type from the app's private shared preferences; a stored name must match a
 * PlayerType constant, or valueOf throws IllegalArgumentException.
 */
package com.dralerio.tembangkenanganoffline;

import android.content.Context;

final class PodcastPreferences {
    private static final String PREFS_NAME = "com.dralerio.tembangkenanganoffline.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
