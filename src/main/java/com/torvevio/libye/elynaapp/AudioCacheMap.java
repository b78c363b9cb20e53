package com.torvevio.libye.elynaapp;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items keyed by track URL. Reads are lock-free; every change is synchronized
 * and stores a changed copy of the item, so the service and IntentService workers can share a
 * map. Saved as one JSON object: {"url": {"file", "status", "kept", "progress", "position"}}.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String value, boolean isFile);
    }

    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.Listener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True for an item marked DOWNLOADED or kept that has a file name.
     */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.status == CacheItem.CacheStatus.DOWNLOADED || item.kept)
                && !item.file.isEmpty();
    }

    /**
     * The absolute path of the key's file, or of the given file name when no item has that key.
     * Empty when the item has no file.
     */
    public String getItemPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String file = item != null ? item.file : keyOrFileName;
        return file.isEmpty() ? "" : new File(getDirectory(), file).getAbsolutePath();
    }

    public CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getCacheItem(key).status;
    }

    public synchronized void setKept(String key, boolean kept) {
        CacheItem item = copyOf(key);
        item.kept = kept;
        items.put(key, item);
    }

    /**
     * Sets the status, creating the item if needed, and tells the status listener.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = copyOf(key);
        item.status = status;
        items.put(key, item);
        AudioCacheApi.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = copyOf(key);
        item.progress = progress;
        items.put(key, item);
    }

    public synchronized void setPosition(String key, int position) {
        CacheItem item = copyOf(key);
        item.position = position;
        items.put(key, item);
    }

    /**
     * Points the item at a new file, which is not kept until it is downloaded. An older file of
     * the item is deleted and the delete listener told whether that worked.
     */
    public synchronized void setPath(String key, String fileName) {
        CacheItem item = copyOf(key);
        String oldName = item.file;
        item.file = fileName;
        item.kept = false;
        items.put(key, item);
        if (!oldName.isEmpty() && !oldName.equals(fileName)) {
            File oldFile = new File(getDirectory(), oldName);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, oldFile.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * Where cached files go: the app's own folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.libye.elynaapp/files/audio_cache").getAbsolutePath();
    }

    /**
     * A new unique file name for a URL, keeping the extension of its last path segment.
     */
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * Copies in other's items, which are newer and win; an item of other without a file keeps
     * the file and kept flag this map has for it.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem mine = items.get(entry.getKey());
            if (mine != null && item.file.isEmpty()) {
                item = item.copy();
                item.file = mine.file;
                item.kept = mine.kept;
            }
            items.put(entry.getKey(), item);
        }
    }

    /**
     * Writes all items as one UTF-8 JSON object.
     */
    public void writeTo(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("file", item.file)
                    .put("status", item.status.name())
                    .put("kept", item.kept)
                    .put("progress", item.progress)
                    .put("position", item.position));
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    /**
     * Adds the items of a stream written by writeTo.
     */
    public void readFrom(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.file = value.optString("file");
            item.status = CacheItem.CacheStatus.valueOf(value.optString("status", "NONE"));
            item.kept = value.optBoolean("kept");
            item.progress = value.optInt("progress");
            item.position = value.optInt("position");
            items.put(key, item);
        }
    }

    private CacheItem copyOf(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : new CacheItem();
    }
}
