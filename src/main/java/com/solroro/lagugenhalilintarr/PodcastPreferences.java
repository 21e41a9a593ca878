/*
 * Reads the player type from the default shared preferences file and falls back to STREAM when the
 * key is absent.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Context;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType.
        return PlayerType.valueOf(name);
    }
}
