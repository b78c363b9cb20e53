package com.torvevio.libye.elynaapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. It is started with the play, pause, stop,
 * previous and next actions, bound by the screen for its state, and reports every change through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PLAY = "com.torvevio.libye.elynaapp.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.torvevio.libye.elynaapp.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.torvevio.libye.elynaapp.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.torvevio.libye.elynaapp.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.torvevio.libye.elynaapp.audio.action.NEXT";

    /**
     * The running service, set in onCreate and cleared in onDestroy. Volatile because the
     * playlist manager reads it on its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * The position in milliseconds at which the next track that starts loading begins playing.
     * It is taken (and reset to 0) when a track starts loading; resuming a paused track ignores it.
     */
    public int startIndex;

    /** Whether a PLAY of the loaded, not stopped track starts it over instead of resuming it. */
    private boolean restart;

    private Playlist playlist;
    private AudioItem currentItem;
    private String trackTitle = "";
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int startPosition;

    /** The playlist id, track index and title of a PLAY that waits for its playlist to load. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.torvevio.libye.elynaapp.extra.TRACK_INDEX", 0);
            String title = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.TITLE");
            String playlistId = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.PLAYLIST_ID");

            if ((playlistId != null) && ((playlist == null) || (! playlistId.equals(playlist.id)))) {
                // Another playlist is named: have it loaded and play once onPlaylistLoaded hands it over
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                PendingIntent loadIntent = intent.getParcelableExtra("com.torvevio.libye.elynaapp.extra.PLAYLIST_LOAD_INTENT");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                pendingPlaylistId = null;
                play(index, title);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.playPrevious()) {
                startTrack(playlist.getCurrentIndex(), null);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex(), null);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Tells a running service that the playlist manager loaded a playlist. May be called from any
     * thread.
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        offerPlaylist(loadedPlaylist);
    }

    /**
     * Tells a running service that the playlist manager expanded a playlist template. May be called
     * from any thread.
     */
    public static void onTemplateExpanded(Playlist expandedPlaylist) {
        offerPlaylist(expandedPlaylist);
    }

    private static void offerPlaylist(final Playlist newPlaylist) {
        final AudioService service = instance;
        if ((service != null) && (newPlaylist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Adopts a new copy of the held playlist, or the playlist a pending PLAY waits for, keeping the
     * current track; then carries out the pending PLAY.
     */
    private void takePlaylist(Playlist newPlaylist) {
        boolean awaited = (pendingPlaylistId != null) && pendingPlaylistId.equals(newPlaylist.id);

        if ((! awaited) && (! newPlaylist.isSameAs(playlist))) {
            return;
        }

        if (currentItem != null) {
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.isSameTrack(newPlaylist.getTrack(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }

        newPlaylist.state = state;
        playlist = newPlaylist;

        if (awaited) {
            pendingPlaylistId = null;
            play(pendingIndex, pendingTitle);
        }
    }

    /**
     * Plays a track of the playlist (track 0 for an invalid index). The loaded track resumes if
     * paused and goes on if playing or preparing, unless restart is set.
     */
    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }

        if (! playlist.isValidIndex(index)) {
            index = 0;
        }

        AudioItem item = playlist.getTrack(index);

        if (item == null) {
            return;
        }

        if ((! restart) && (state != PlaybackState.Stopped) && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }

        startTrack(index, title);
    }

    /**
     * Loads a track into the player and prepares it asynchronously; onPrepared starts it. The
     * title, if given, is shown until the track is ready.
     */
    private void startTrack(int index, String title) {
        AudioItem item = playlist.getTrack(index);

        playlist.setCurrentIndex(index);
        currentItem = item;
        startPosition = startIndex;
        startIndex = 0;
        prepared = false;
        streaming = false;

        broadcast(newBroadcast("com.torvevio.libye.elynaapp.broadcast.TRACK_CHANGED"));
        showTitle(TextUtils.isEmpty(title) ? titleOf(item) : title);

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }

        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                if ((cache != null) && cache.isCached(item.url)) {
                    player.setDataSource(cache.getItemPath(item.url));
                } else {
                    player.setDataSource(item.url);
                    streaming = true;
                }
            }
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    /** Stops playback, unloads the track and drops a pending PLAY. */
    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        pendingPlaylistId = null;
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        String title = titleOf(currentItem);
        if (! title.equals(trackTitle)) {
            showTitle(title);
        }

        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }

        // A pause that came while preparing leaves the track loaded but paused
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex(), null);
        } else {
            stop();
        }
    }

    /**
     * Unloads the failed track, reports Stopped and then the error, so the screen shows the error
     * message last.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        prepared = false;
        setState(PlaybackState.Stopped);

        Intent intent = newBroadcast("com.torvevio.libye.elynaapp.broadcast.ERROR");
        intent.putExtra("com.torvevio.libye.elynaapp.extra.ERROR_MESSAGE", "Playback error (" + what + ", " + extra + ")");
        broadcast(intent);
        return true;
    }

    private void setState(PlaybackState newState) {
        if (playlist != null) {
            playlist.state = newState;
        }

        if (newState != state) {
            state = newState;

            Intent intent = newBroadcast("com.torvevio.libye.elynaapp.broadcast.STATE_CHANGED");
            intent.putExtra("com.torvevio.libye.elynaapp.extra.STATE", newState.name());
            intent.putExtra("com.torvevio.libye.elynaapp.extra.PLAYER_TYPE", 0);
            broadcast(intent);
        }
    }

    private void showTitle(String title) {
        trackTitle = title;

        Intent intent = newBroadcast("com.torvevio.libye.elynaapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.torvevio.libye.elynaapp.extra.NOW_PLAYING_TEXT", title);
        broadcast(intent);
    }

    /** The item's title, or its URL when it has none. */
    private static String titleOf(AudioItem item) {
        return TextUtils.isEmpty(item.title) ? item.url : item.title;
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The title of the loaded track, or the title a PLAY named while that track is preparing. */
    public String getTrackTitle() {
        return trackTitle;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True when a track is prepared in the player. */
    public boolean hasTrack() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the loaded track plays from its web address rather than an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The playback position in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's duration in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Moves the prepared track to a position in milliseconds and broadcasts it. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);

            Intent intent = newBroadcast("com.torvevio.libye.elynaapp.broadcast.POSITION_CHANGED");
            intent.putExtra("com.torvevio.libye.elynaapp.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
