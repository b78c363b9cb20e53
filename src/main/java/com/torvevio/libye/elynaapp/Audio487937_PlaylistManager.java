/*
 * Runs playlist jobs one at a time on a worker thread: LOAD reads a saved playlist file, EXPAND
 * turns the current playlist template into a full playlist using string-array resources, and SAVE
 * writes the current playlist to a private file. A CANCEL intent is caught in onStartCommand on
 * the main thread, where it sets flags that the running job checks. The current status lives in a
 * volatile field and is also committed to shared preferences under "STATUS", so the static helpers
 * can query it without a service instance. The static loadedPlaylist carries data between jobs:
 * LOAD fills it, EXPAND reads it and replaces it with the result, and SAVE writes it out. Results
 * go out as local broadcasts, and AudioService is told about each playlist that is loaded or
 * expanded.
 */
package com.torvevio.libye.elynaapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves playlists and expands playlist templates.
 */
public class Audio487937_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy on the main thread. Both error broadcasts
     * send its name, so it must be set before they are sent.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * The file job now running; it is replaced on each load or save so that a cancel from the main
     * thread marks the current job.
     */
    private volatile Playlist.FileData playlistFile;
    /**
     * The expansion now running; onStartCommand and onDestroy call cancel() on it.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any job this instance
     * handles afterwards is treated as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and can be shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio487937_PlaylistManager() {
        super("Audio487937_PlaylistManager");
    }


    /**
     * Builds an explicit LOAD intent. Without the max-age extra, onHandleIntent would use one day
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.action.LOAD", null,
                context, Audio487937_PlaylistManager.class);
        intent.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Loads the playlist from a file.
     *
     * Returns null if loading was cancelled or failed, or if the file is older than the
     * given maximum age (when that age is above 0).
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // Set only by the catch blocks below, and stored once by setStatus after the try.
        Playlist playlist = null;
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        // Published before load() so that a CANCEL arriving during the read marks this load.
        playlistFile = new Playlist.FileData();

        if (playlistFile != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // age.
                final long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load returns without changing the stored status; the caller then
                // stores CANCELLED_LOADING. A failed one stores ERROR_LOADING.
                if (playlistFile.isCancelled()) {
                    return null;
                } else if (playlistFile.state == Playlist.FileData.State.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    return null;
                } else {
                    // For example, a timestamp 3,600,000 ms before currentTime with a one-day
                    // maximum (86,400,000) is fresh. A timestamp in the future gives a negative
                    // age and counts as stale.
                    long fileAge = currentTime - playlistFile.timestamp;
                    if (maxAgeInMilliseconds > 0 &&
                            (fileAge < 0
                            || fileAge > maxAgeInMilliseconds)) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // Runs before onHandleIntent stores loadedPlaylist and sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e){
                // This must be caught before IOException because FileNotFoundException is a
                // subclass of it.
                status = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistManagerStatus.ERROR_LOADING;
            }
            // Reached only after one of the exceptions above, because every branch of the try
            // returns.
            setStatus(status);
        }

        return playlist;
    }


    /**
     * Reads the stored status so that any component can check the service state. Returns UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper cw) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * use a different prefix.
     */
    public static String getPrefix() {
        return "com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.";
    }


    /**
     * A playlist set here is what a later EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist( Playlist playlist) {
        Audio487937_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * A null or empty filename, or a missing playlist, is reported as ERROR_SAVING with no write
     * attempted. Otherwise openFileOutput in MODE_PRIVATE replaces any existing file of that name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistFile = new Playlist.FileData(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.state = Playlist.FileData.State.SAVING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = Playlist.FileData.State.DONE;
                    } catch (IOException e) {
                        // Rethrown so the outer catch sets ERROR_SAVING and sends the error
                        // broadcast.
                        playlistFile.state = Playlist.FileData.State.FAILED;
                        throw e;
                    } finally {
                        // The stream is flushed and then closed even if the flush throws. An
                        // IOException from either step also reaches the outer catch.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    // Set only after the stream has been closed without error.
                    setStatus(PlaylistManagerStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * commit() writes to the preferences synchronously, so readStatus called from another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the status field's current value, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Like the two helpers below, this checks the stored status, not the field of any running
     * instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistManagerStatus status = readStatus(cw);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistManagerStatus status = readStatus(cw);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so the broadcast manager is
        // ready for every job.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Loads and expansions that are still running are
        // marked cancelled.
        if (status != PlaylistManagerStatus.SAVING
                  && playlistFile != null) {
            if (playlistFile.state == Playlist.FileData.State.LOADING
                    || playlistFile.state == Playlist.FileData.State.SAVING) {
                playlistFile.state = Playlist.FileData.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.PENDING
                    || playlistExpander.state == Playlist.Expander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Handles the LOAD, EXPAND and SAVE actions and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing. createLoadIntent passes 0.
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        "com.torvevio.libye.elynaapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked first, so a CANCEL wins even if a playlist was read
                    // successfully.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getLoadedPlaylist get
                        // this playlist.
                        loadedPlaylist = playlist;
                        intent2.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME", filename);
                        intent2.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    } else {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // A missing or empty filename is reported as a load error.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // A snapshot of the shared playlist. With no prior LOAD or setLoadedPlaylist it is
                // null, and the job reports ERROR_EXPANDING with neither a filename nor an id.
                final Playlist playlist = loadedPlaylist;
                final Resources r;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                boolean savePlaylist = false;
                String filename = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILES_RES_ID", 0),
                            titlesResId = intent.getIntExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptionsResId = intent.getIntExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            trackTypesResId = intent.getIntExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename does not, so a requested
                    // save then ends in ERROR_SAVING.
                    savePlaylist = "".equals(filename) ? false
                            : intent.getBooleanExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null
                            && (r = getResources()) != null) {
                        // Copies order, groups, rules and target length from the template onto the
                        // expander.
                        playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);
                            playlistExpander.order = playlist.order;
                            playlistExpander.groups = playlist.groups;
                            playlistExpander.rules = playlist.rules;
                            playlistExpander.targetLength = playlist.targetLength;
                            // addTracks returns the expander, so expand() runs on the same object
                            // with the tracks built from the four string arrays.
                            expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .expand();
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // reported as expanded.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onTemplateExpanded(expandedPlaylist);
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the template, so a later SAVE writes the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        intent2.putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                        // Runs on the same worker thread after the EXPANDED broadcast. The status
                        // then moves to SAVING and ends as SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel is handled in onStartCommand.
            }
        }
    }


    /**
     * Handles the cancel action as soon as it arrives, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, while the worker may be busy. The flags
        // set here are what the running job checks. stopSelf() without a start id stops the
        // service, and onDestroy then cancels the work still running. The intent is still passed
        // to super, where onHandleIntent ignores it.
        if (intent != null
                && "com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.FileData.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
