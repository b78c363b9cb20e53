package com.torvevio.libye.elynaapp;

/** Receives a track's artist, album and year once they are loaded (null when they could not be). */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
