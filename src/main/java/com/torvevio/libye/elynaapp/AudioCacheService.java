/*
 * Runs an Android service that keeps the in-memory audio cache map for the current cache file,
 * starts downloads through the FileDownloader service, and saves or loads maps through the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Those helpers report back by
 * local broadcasts, which four inner receivers turn into map updates and into the service's own
 * AudioCache broadcasts. Maps pass between the service and its helpers through the static
 * cacheMaps table, keyed by cache filename. A pending-download set and a running count keep the
 * download notification in the foreground until the counted downloads end, and then the map is
 * saved if it changed since the last save.
 */
package com.torvevio.libye.elynaapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.torvevio.libye.elynaapp.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registered in onCreate and unregistered in onDestroy; a null value means the receiver is not
     * currently registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service counts toward activeDownloads; isPending reads it, and it is
     * set back to null whenever it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Filename the loader was last started on, or "" when idle; loader broadcasts for any other
     * name are ignored.
     */
    private String loaderFilename;
    /**
     * Filename of the save in progress, or "" when none; startSave will not start a second save
     * under the same name while it is set.
     */
    private String saveFilename;
    /**
     * Filename to load once the running save ends; each saver outcome starts it and clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Number of downloads started by download(); finishDownload decrements it and leaves the
     * foreground state when it reaches zero.
     */
    private int activeDownloads;

    /**
     * Millisecond timestamps compared by hasChangedSinceSave; status changes and loads raise
     * lastChangeTime, and a matching SAVED broadcast raises lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private Listener listener;
    /**
     * Shared by every instance and by the helper services; the saver and loader find a map here by
     * its filename. It is created lazily by putCacheMap, so reads must allow for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the live cacheMap belongs to; it is sent with each download so later
     * downloader broadcasts can be matched against it.
     */
    String currentFile = "";

    LocalBroadcastManager broadcastManager;

    /**
     * Map deletions whose isFile flag is true become a DELETED broadcast; any other deletion
     * becomes an error broadcast naming the value in the message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String value, boolean isFile) {
            if (isFile) {
                broadcastDeleted(key, value);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, value));
            }
        }
    };

    /**
     * Starting map before any cache file is selected; setCurrentFile and mergeCacheMap replace it,
     * and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Used for a load sent with MERGE_AND_DELETE: the map stored under filename takes over the
     * listeners, absorbs the entries of the live map and becomes the live map stored under
     * currentFile. The file is then deleted from app storage, flagged as not found and dropped
     * from cacheMaps. Returns false, changing nothing, when filename is empty, equals currentFile,
     * or has no stored map.
     */
    private boolean mergeCacheMap(String filename) {
        boolean result = false;
        // Merging the current file into itself is skipped, since its map is already the live one.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache != null) {
                result = true;
                cache.deleteListener = mapDeleteListener;
                cache.statusListener = statusListener;
                // The loaded map absorbs the live entries, not the other way round; when both are
                // the same object the merge is skipped.
                if (cache != cacheMap && cacheMap != null) {
                    cache.mergeFrom(cacheMap);
                }
                cacheMap = cache;
                // Storing it under currentFile means later saves of currentFile write the merged
                // result.
                putCacheMap(currentFile, cacheMap);
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion result is not acted on; the callback does nothing.
                    new FileDeleteTask((deleted) -> { }).execute(path);
                }
                // After this, isFileNotFound reports true for the merged-in file.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
        return result;
    }

    /**
     * Installed on every map the service adopts. Each change stamps lastChangeTime so
     * saveCacheIfChanged will see it, broadcasts STATUS_CHANGE with the status enum name and the
     * file, then forwards the call to listener when one is set.
     */
    private Listener statusListener = new Listener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvevio.libye.elynaapp.extra.STATUS", status.name());
            intent.putExtra("com.torvevio.libye.elynaapp.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Builds the builder once and reuses it for queued and progress notifications; the
     * "audio_cache" channel id must match the channel created in onCreate. Only-alert-once keeps
     * repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use and is null again once its last key is removed.
     */
    private void addPendingDownload(String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    private void removePendingDownload(String file) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(file);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for one file, carrying a readable message in ERROR_MESSAGE.
     */
    final void broadcastFileError(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.FROM_URI", from);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.FROM_URI", from);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled and loaded broadcasts both name the cache file in the FILENAME extra.
     */
    final void broadcastCancelled(String from) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.FILENAME", from);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String from) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.FILENAME", from);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Null-safe: false when no downloads are pending or the key is null.
     */
    final boolean isPending(String cachekey) {
        return pendingDownloads != null && cachekey != null && pendingDownloads.contains(cachekey);
    }
    /**
     * The count is clamped to zero so extra calls cannot drive it negative. At zero the map is
     * saved if it changed, and stopForeground(true) also removes the download notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last separator: "a/b/c.mp3" gives "c.mp3" and "x.mp3" stays
     * "x.mp3". Backslashes count only when there is no '/', so "a\\b.mp3" gives "b.mp3" but
     * "a/b\\c.mp3" gives "b\\c.mp3". Null gives "".
     */
    static String getFileName(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Handles FileDownloader broadcasts. An event is taken when it was issued while the same cache
     * file was current, or when its source key is in the live map; others are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested under the cache file that is still current, as
            // download() sends currentFile in this extra.
            boolean isCurrent = filename != null && filename.equals(currentFile);

            if ("com.torvevio.libye.elynaapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Marks the item DOWNLOADING and adds it to the pending set, so a later end
                    // event for it will call finishDownload.
                    if (isCurrent || cacheMap.containsItem(from)) {
                        String to = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheStatus.DOWNLOADING);
                        addPendingDownload(from);
                        AudioCacheService.this.broadcastDownloading(from, to);
                    }
                }
            }

            // A finished download is marked kept and DOWNLOADED, and its autoplay PendingIntent is
            // fired when requested; a cancelled PendingIntent is ignored.
            if ("com.torvevio.libye.elynaapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean hasItem = isCurrent || cacheMap.containsItem(from);
                    if (hasItem) {
                        String to = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.TO_PATH");
                        cacheMap.setKept(from, true);
                        cacheMap.setStatus(from, CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.libye.elynaapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Must be read before removePendingDownload, because isPending turns false
                        // once the key is removed; only counted downloads decrement
                        // activeDownloads.
                        boolean counted = isCurrent || isPending(from);
                        removePendingDownload(from);
                        broadcastDownloaded(from, to);
                        if (counted) finishDownload();
                    }
                    // When the download belongs to another cache file, AudioCacheUpdater records
                    // it in that file, whose result comes back through AudioCacheUpdaterReceiver.
                    // This also runs when the key exists in the live map.
                    if (!isCurrent) {
                        String to = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.TO_PATH");
                        startUpdater(filename, from, to, intent);
                    }
                }
                return;
            }

            // Progress only updates the notification; the map is not changed. The byte counts are
            // cast to int for setProgress, and missing extras give setProgress(0, 0, false).
            if ("com.torvevio.libye.elynaapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean hasItem = isCurrent || cacheMap.containsItem(from);

                    if (hasItem) {

                        long progress = intent.getLongExtra("com.torvevio.libye.elynaapp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.torvevio.libye.elynaapp.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.TO_PATH");
                        // Shows just the file's name: a TO_PATH of "dir/song.mp3" displays
                        // "song.mp3".
                        String filePath = path != null ? getFileName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // A cancelled download is marked CANCELLED; only a counted download is removed from
            // the pending set and ends the foreground count.
            if ("com.torvevio.libye.elynaapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    boolean hasItem = isCurrent || cacheMap.containsItem(from);
                    if (hasItem) {
                        cacheMap.setStatus(from, CacheStatus.CANCELLED);
                        boolean counted = isCurrent || isPending(from);
                        if (counted) {
                            removePendingDownload(from);
                            finishDownload();
                        }
                    }
                }

                return;
            }

            // The downloader's message is passed on when present; otherwise the generic error
            // without a message is sent. Counting then follows the same rule as for cancellation.
            if ("com.torvevio.libye.elynaapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    boolean hasItem = isCurrent || cacheMap.containsItem(from);
                    if (hasItem) {
                        cacheMap.setStatus(from, CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.torvevio.libye.elynaapp.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.torvevio.libye.elynaapp.extra.FILE", from);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean counted = isCurrent || isPending(from);
                        if (counted) {
                            removePendingDownload(from);
                            finishDownload();
                        }
                    }
                }

                return;
            }
        }
    }
    /**
     * Each saver outcome is acted on only when its filename equals saveFilename, so reports from
     * an older save that was replaced are ignored. Every handled outcome clears saveFilename and
     * then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.libye.elynaapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(saveFilename)) {
                        // Recording the save time makes hasChangedSinceSave false until the next
                        // status change.
                        lastSaveTime = System.currentTimeMillis();
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.torvevio.libye.elynaapp.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        saveFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
                return;
            }

            if ("com.torvevio.libye.elynaapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(saveFilename)) {
                        broadcastCancelled(filename);
                        saveFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
                return;
            }

            if ("com.torvevio.libye.elynaapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(saveFilename)) {
                        broadcastError();
                        saveFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts; MERGE_AND_DELETE marks a load whose map is merged into
     * the live one instead of becoming the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.MERGE_AND_DELETE", false)) {
                        // A merge that finds no stored map sends no LOADED broadcast.
                        if (mergeCacheMap(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load counts only for the current file; setCurrentFile(filename,
                        // true) adopts the map the loader stored under that name and merges the
                        // existing live entries into it.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loaderFilename is cleared here and in the cancel and error paths,
                            // but not after a merge load.
                            loaderFilename = "";
                        }
                    }
                }
                return;
            }

            if ("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
                return;
            }

            // A missing merge source is only flagged in preferences; a missing plain load is
            // reported as a generic error when it matches the running load.
            if ("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
                if (intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
                return;
            }

            // Errors on merge loads are dropped without any broadcast.
            if ("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
                if (!intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one; the key travels in the KEY extra and the stored path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.libye.elynaapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.KEY");
                if (from != null && from.length()>0) {
                    String to = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.PATH");
                    if (intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.libye.elynaapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // Only a key still in the pending set ends a counted download; either way a
                    // DOWNLOADED broadcast goes out, so listeners hear of it even when this
                    // service did not count it.
                    if (isPending(from)) {
                        AudioCacheService.this.removePendingDownload(from);
                        AudioCacheService.this.broadcastDownloaded(from, to);
                        finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(from, to);
                    }
                }
                return;
            }

            // Cancelled and failed updates send no broadcast; they only release a counted
            // download.
            if ("com.torvevio.libye.elynaapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.KEY");
                if (from != null && from.length()>0) {
                    if (isPending(from)) {
                        AudioCacheService.this.removePendingDownload(from);
                        finishDownload();
                    }
                }
                return;
            }

            if ("com.torvevio.libye.elynaapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.KEY");
                if (from != null && from.length()>0) {
                    if (isPending(from)) {
                        AudioCacheService.this.removePendingDownload(from);
                        finishDownload();
                    }
                }
                return;
            }
        }
    }

    /**
     * Bound clients get a ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares the network check used by download and deleteItem, the notification channel on
     * Android O and later, a usable map, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance, hidden on the lock screen, with no badge, lights or vibration; the
        // "audio_cache" id is the one the notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A null map or the shared emptyMap is swapped for a fresh map, so later setters never
        // write into the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so it is registered once per
        // lifetime; the filters carry CATEGORY_DEFAULT to match the category every sender here
        // adds.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.torvevio.libye.elynaapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torvevio.libye.elynaapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torvevio.libye.elynaapp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torvevio.libye.elynaapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torvevio.libye.elynaapp.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.torvevio.libye.elynaapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.libye.elynaapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.libye.elynaapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                saveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.libye.elynaapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.torvevio.libye.elynaapp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torvevio.libye.elynaapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torvevio.libye.elynaapp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so no helper broadcast reaches a half-destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must start while cacheMap is still set, since saveFile passes cacheMap to
        // startSave and a null map starts no save.
        saveCacheIfChanged();
        // A map kept in cacheMaps outlives the service, so its listeners are detached to stop
        // callbacks into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; every branch returns START_NOT_STICKY, and START and
     * SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.torvevio.libye.elynaapp.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.torvevio.libye.elynaapp.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
            // With no FILENAME extra, or an empty one, the save targets currentFile;
            // ONLY_IF_CHANGED then skips the save unless a change came after the last save.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length()>0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
            return START_NOT_STICKY;
        }

        if (action.equals("com.torvevio.libye.elynaapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FILENAME");
            // Same fallback to currentFile as the save action; loadFile ignores a name that is
            // still empty.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length()>0) {
                filename = currentFile;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        }

        if (action.equals("com.torvevio.libye.elynaapp.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.torvevio.libye.elynaapp.AudioCache.action.DOWNLOAD")) {
            String fromItem = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvevio.libye.elynaapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.libye.elynaapp.extra.AUTOPLAY_INTENT");
            download(fromItem, force, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals("com.torvevio.libye.elynaapp.AudioCache.action.DELETE")) {
            String fromItem = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.FROM_URI");
            deleteItem(fromItem);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public final boolean hasItem(String item) {
        if (cacheMap != null) {
            return cacheMap.containsItem(item);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isItemCached(String item) {
        if (cacheMap != null) {
            return cacheMap.isCached(item);
        } else {
            return false;
        }
    }

    /**
     * Returns false when there is no network, the item is empty, or it is not cached; a cached
     * item returns true even when its path is empty or the later file deletion fails.
     */
    @Override
    public final boolean deleteItem(String item) {
        if (cacheMap != null && item != null && item.length()>0) {
            if (!NetworkChecker.isAvailable()) {
                return false;
            }

            boolean isCached = cacheMap.isCached(item);

            if (isCached) {
                String path = cacheMap.getItemPath(item);
                if (path != null && path.length()>0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletion runs asynchronously; only when it succeeds is the item set back
                        // to not kept and READY with a DELETED broadcast, while failure broadcasts
                        // a file error naming the path.
                        new FileDeleteTask((result) -> {
                            if (result) {
                                cacheMap.setKept(item, false);
                                cacheMap.setStatus(item, CacheStatus.READY);
                                broadcastDeleted(item, path);
                            } else {
                                broadcastFileError(item, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once without any
                        // broadcast.
                        cacheMap.setKept(item, false);
                        cacheMap.setStatus(item, CacheStatus.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String item) {
        return download(item, false, false, null);

    }

    @Override
    public final String getItemPath(String item) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(item);
        } else {
            return "";
        }
    }

    @Override
    public final CacheItem getItem(String item) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(item);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final void setItemKept(String item, boolean kept) {
        if (cacheMap != null) {
            cacheMap.setKept(item, kept);
        }
    }

    @Override
    public final void setItemStatus(String item, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(item, status);
        }
    }

    @Override
    public final void setDownloadProgress(String item, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(item, progress);
        }
    }

    void setItemPosition(String file, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(file, position);
        }
    }

    /**
     * A pending key returns true with no work. Otherwise an item that is cached, not forced and
     * whose file exists is set READY and reported ALREADY_IN_CACHE. A network connection lets the
     * download be queued; without one, or with no map or key, the result is false.
     */
    @Override
    public final boolean download(final String fromItem, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromItem)) {
            // Ignore duplicate requests
            return true;
        }

        if (cacheMap != null && fromItem != null && fromItem.length() > 0) {
            // A cached entry whose file has vanished falls through and is downloaded again.
            if (!force && cacheMap.isCached(fromItem)) {
                String path = cacheMap.getItemPath(fromItem);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromItem, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torvevio.libye.elynaapp.extra.FROM_URI", fromItem);
                    intent.putExtra("com.torvevio.libye.elynaapp.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromItem, CacheStatus.QUEUED);

                // The cache directory is created if needed before the download is queued.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs(); // Create if necessary

                // The generated path is stored in the map first, so TO_PATH is read back from the
                // map.
                String filename = cacheMap.generatePath(fromItem);
                cacheMap.setPath(fromItem, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torvevio.libye.elynaapp.extra.FROM_URI", fromItem);
                intent.putExtra("com.torvevio.libye.elynaapp.extra.TO_PATH", cacheMap.getItemPath(fromItem));
                intent.putExtra("com.torvevio.libye.elynaapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torvevio.libye.elynaapp.extra.AUTOPLAY", autoplay);
                // Tagging the request with currentFile lets FileDownloaderReceiver tell whether
                // the cache file changed while the download ran.
                intent.putExtra("com.torvevio.libye.elynaapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.torvevio.libye.elynaapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.torvevio.libye.elynaapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets false here; force only affects the cache check above.
                intent.putExtra("com.torvevio.libye.elynaapp.extra.OVERWRITE", false);
                // HTML responses are refused.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.torvevio.libye.elynaapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before startForeground so finishDownload can balance it. The key
                // is added to the pending set after the downloader starts, so a repeat request
                // returns early through isPending.
                activeDownloads++;
                startForeground( R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(fromItem);
                return true;
            }
        }


        return false;
    }

    private void broadcastDownloading(String fromItem, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.libye.elynaapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.FROM_URI", fromItem);
        intent.putExtra("com.torvevio.libye.elynaapp.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the map in cacheMaps under filename so the saver can find it, records saveFilename
     * and starts the saver as a foreground service. An empty name or null map does nothing, and a
     * save of a name already being saved is not restarted.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length()>0) {
            if (cache != null) {
                if (!filename.equals(saveFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCacheMap(filename, cache);
                    intent.putExtra("com.torvevio.libye.elynaapp.extra.FILENAME", filename);
                    saveFilename = filename;
                    // Start saving service
                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * True while the service's loader works on filename.
     */
    static boolean isLoading(AudioCacheService service, String filename) {
        // filename must be non-null, as equals is called on it.
        return filename.equals(service.loaderFilename);
    }

    /**
     * Returns null for an empty name, before any map was stored, or when none is stored under that
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length()>0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * A null cache removes the entry instead of storing null, which ConcurrentHashMap would
     * reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length()>0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Saves under currentFile only when a change is newer than the last save.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            saveFile(currentFile);
        }
    }

    /**
     * Example: a change stamped at 1500 ms after a save at 1200 ms gives true; a later SAVED at
     * 1800 ms makes it false again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Ignores an empty name or one already loading; loaderFilename is set before the loader starts
     * so its broadcasts can be matched.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length()>0) {
            if (!filename.equals(loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torvevio.libye.elynaapp.extra.FILENAME", filename);
                loaderFilename = filename;
                // Start loading service
                startService(intent);
                // Starting the load directly satisfies a deferred request for the same file.
                if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
            }
        }
    }

    /**
     * With no stored map, a fresh empty map is stored under the name and a load of the file
     * starts; the loader's later LOADED broadcast adopts the result. With a stored map, it takes
     * the listeners, absorbs the live entries when merge is true, and becomes the live map.
     */
    final void setCurrentFile(String filename,  boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(mapDeleteListener);
            this.cacheMap.statusListener = statusListener;
            putCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = statusListener;
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Assigned last, after any load has started; the loader reports asynchronously, so a plain
        // LOADED broadcast can match currentFile.
        currentFile = filename;
    }

    /**
     * Needs a cache filename, key and path that are all non-empty, or nothing starts. The
     * downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first and then
     * overridden by the cache filename, KEY and PATH that AudioCacheUpdaterReceiver reads back.
     */
    private void startUpdater(String filename, String key, String path, Intent intent) {
        if (filename != null && !filename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent updateIntent = new Intent("com.torvevio.libye.elynaapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.torvevio.libye.elynaapp.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra("com.torvevio.libye.elynaapp.extra.KEY", key);
                    updateIntent.putExtra("com.torvevio.libye.elynaapp.extra.PATH", path);
                    android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }

    /**
     * Flags the file as missing in the service's private preferences under "notfound_" plus the
     * filename; apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must be non-null; an empty name, or one never flagged, gives false.
     */
    static boolean isFileNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

}
