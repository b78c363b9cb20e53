package com.torvevio.libye.elynaapp;

/** Title and status figures of a stream or track, as shown in the track info dialog. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String streamTitle;

    StreamMetadata(String streamTitle) {
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /** The song or track title; "" when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** The one shared instance that stands for "no metadata"; callers compare by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
