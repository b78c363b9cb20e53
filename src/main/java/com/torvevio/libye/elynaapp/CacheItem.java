package com.torvevio.libye.elynaapp;

/**
 * One audio cache entry. AudioCacheMap never changes an item it has stored; it stores a changed
 * copy, so an item handed out is a stable snapshot.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Name of the cached file inside the cache directory; empty when there is none. */
    public String file = "";
    public CacheStatus status = CacheStatus.NONE;
    /** True while the downloaded file is kept on storage. */
    public boolean kept;
    public int progress;
    /** Playback position to resume from. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.file = file;
        item.status = status;
        item.kept = kept;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
