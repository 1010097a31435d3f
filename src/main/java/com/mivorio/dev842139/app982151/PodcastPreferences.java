/*
 * Reads the podcast settings from the app's default shared preferences; the player type is stored
 * as a PlayerType name.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast playback settings the user saves.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    /** The saved player type, STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
