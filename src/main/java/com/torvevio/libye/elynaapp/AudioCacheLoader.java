package com.torvevio.libye.elynaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a new cache map, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is stopped from outside while a load may still be running.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(in);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvevio.libye.elynaapp.extra.FILENAME", filename);
        broadcast.putExtra("com.torvevio.libye.elynaapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
