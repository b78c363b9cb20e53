package com.torvevio.libye.elynaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the service's current one:
 * SET_DOWNLOADED marks KEY downloaded and kept at PATH in AUDIO_CACHE_FILENAME, saves that file
 * and broadcasts SAVED, CANCELLED or ERROR with the request's extras. Runs in the foreground, as
 * it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Its own id, so leaving the foreground does not remove another service's notification.
     */
    private static final int NOTIFICATION_ID = "AudioCacheUpdater".hashCode();

    /**
     * Set when the service is stopped from outside while an update may still be running.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the map registered for the file, else the one stored in it, else a new one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.torvevio.libye.elynaapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A new cache file is started.
                }
            }
            map.setPath(key, AudioCacheService.getFileName(intent.getStringExtra("com.torvevio.libye.elynaapp.extra.PATH")));
            map.setKept(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.torvevio.libye.elynaapp.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
