package com.torvevio.libye.elynaapp;

/** Formats playback times. */
public class TimeFormatter {

    /** Milliseconds as "m:ss"; an hour or more keeps counting minutes ("61:01"). */
    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000 % 60;
        return milliseconds / 60000 + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
