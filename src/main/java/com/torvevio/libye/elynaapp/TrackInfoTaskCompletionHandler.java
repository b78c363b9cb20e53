package com.torvevio.libye.elynaapp;

/** Receives the outcome of a TrackInfoTask on the main thread. */
public interface TrackInfoTaskCompletionHandler {
    /** The task finished with this metadata (StreamMetadata.empty() when nothing was found). */
    void executeTaskComplete(StreamMetadata metadata);

    /** The task was cancelled; no metadata follows. */
    void executeTaskCancelled();
}
