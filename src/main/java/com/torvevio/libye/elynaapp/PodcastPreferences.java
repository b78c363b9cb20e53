package com.torvevio.libye.elynaapp;

import android.content.Context;

/** The user's playback preferences. */
public class PodcastPreferences {

    /** The player type; streaming is the only one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
