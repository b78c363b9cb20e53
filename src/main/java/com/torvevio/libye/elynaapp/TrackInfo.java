package com.torvevio.libye.elynaapp;

/** A track's artist, album and year. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
