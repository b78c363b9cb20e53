package com.torvevio.libye.elynaapp;

import android.app.PendingIntent;

/**
 * What the audio cache service offers its clients: lookups, status changes and downloads of
 * cache items, each keyed by the track's URL.
 */
public interface AudioCacheApi {

    /**
     * Told whenever an item's status is set.
     */
    interface Listener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    boolean hasItem(String item);

    boolean isItemCached(String item);

    boolean deleteItem(String item);

    boolean downloadFile(String item);

    boolean download(String from, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    String getItemPath(String item);

    CacheItem getItem(String item);

    void setItemKept(String item, boolean kept);

    void setItemStatus(String item, CacheItem.CacheStatus status);

    void setDownloadProgress(String item, int progress);
}
