/*
 * Tests Playlist and the playlist manager service in two ways: by launching the screen through a
 * fresh Host, and by calling Playlist, its Expander and FileData directly. listen() records each
 * local broadcast from the manager as a short action name, with any status added after a colon.
 * This lets tests compare the exact order of results. playlist() builds a fixed three-track list,
 * and load() reads FILE back through FileData, the same file the screen saves. writeFile()
 * rewrites the file's timestamp so that tests can probe the one-day staleness rule.
 */
package com.torvevio.libye.elynaapp;

import static com.torvevio.libye.elynaapp.Playlist.AdvanceReason.*;
import static com.torvevio.libye.elynaapp.Playlist.RepeatMode.*;
import static com.torvevio.libye.elynaapp.Playlist.ShuffleMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist: expanding, saving, loading and refreshing it through the screen, and the
 * rules for moving through it, saving it and refusing stale files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio487937_playlist.json";
    /**
     * This is the prefix of the manager's action and broadcast names, and listen() strips it to
     * leave the short names.
     */
    private static final String MANAGER = "com.torvevio.libye.elynaapp.Audio487937.PlaylistManager.";
    /**
     * One day is 86,400,000 ms, and the stale test probes one minute on either side of it.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * JUnit makes a new instance for each test, so each test gets a new Host, which clears the
     * statics that outlive a test.
     */
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();

    // First start: no saved file, so the playlist is expanded from the track arrays, saved and listed.
    @Test
    public void firstStartExpandsSavesAndListsTracks() throws Exception {
        listen();
        Audio487937 screen = host.launch().get();

        // With no saved file, the load reports NOT_FOUND, and only then is the playlist expanded
        // and saved, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist saved = load();
        assertEquals(Playlist.PlaylistExpander.ExpandStatus.EXPANDED, saved.expandStatus);
        String[] titles = host.app.getResources().getStringArray(R.array.Audio487937_track_titles);
        assertEquals(titles.length, saved.size());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], saved.getTrack(i).title);
        }
        // The first row on screen shows the first title from the resource array.
        assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    }

    // Second start within a day: the saved file (still SEQUENTIAL, OFF) is loaded, not expanded, and takes the user's modes.
    @Test
    public void secondStartLoadsSavedFileWithUsersModes() throws Exception {
        Audio487937 first = host.launch().get();
        // One shuffle tap turns shuffle on, and two repeat taps step repeat from off through
        // ONE_TRACK to ALL_TRACKS. listen() starts after this, so heard holds only the second
        // launch's broadcasts.
        first.findViewById(R.id.indicator_shuffle).performClick();
        first.findViewById(R.id.indicator_repeat).performClick();
        first.findViewById(R.id.indicator_repeat).performClick();
        host.settle();
        listen();

        host.launch();

        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED"));
        assertFalse(heard.toString(), heard.contains("PLAYLIST_EXPANDED"));
        AudioService service = host.service(AudioService.class);
        assertEquals(4, service.getPlaylist().size());
        assertEquals(SHUFFLE, service.getShuffleMode());
        assertEquals(ALL_TRACKS, service.getRepeatMode());
        // After the second launch, the file on disk carries the user's repeat mode too.
        assertEquals(ALL_TRACKS, load().repeatMode);
    }

    // The refresh menu item expands the playlist again and saves it.
    @Test
    public void refreshExpandsAndSaves() {
        Audio487937 screen = host.launch().get();
        // The delete must succeed, which proves the launch saved the file, so its existence
        // afterwards comes from the refresh.
        assertTrue(new File(host.app.getFilesDir(), FILE).delete());
        listen();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();

        // A refresh goes straight to expanding, with no load attempt before it.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
    }

    // Moving next and previous in each repeat mode and in shuffle mode, at the ends of the list.
    @Test
    public void movesThroughTheListByItsModes() {
        // The playlist has three tracks, indexes 0 to 2. In sequential order, a track end with
        // repeat off does not move past the last track, while a manual move wraps from 2 to 0, and
        // from -1, meaning no track, goes to 0. ONE_TRACK keeps 2 on a track end but still counts
        // it as moved. In shuffle, positions follow the order 2, 0, 1. For example, a previous
        // from 2, the first in that order, goes to 1.
        Object[][] table = {
            // shuffle, repeat, move (null: playPrevious), from, moved, to
            {SEQUENTIAL, OFF, TRACK_ENDED, 1, true, 2},
            {SEQUENTIAL, OFF, TRACK_ENDED, 2, false, 2},
            {SEQUENTIAL, OFF, MANUAL, 2, true, 0},
            {SEQUENTIAL, OFF, TRACK_ENDED, -1, true, 0},
            {SEQUENTIAL, ONE_TRACK, TRACK_ENDED, 2, true, 2},
            {SEQUENTIAL, ONE_TRACK, MANUAL, 2, true, 0},
            {SEQUENTIAL, ALL_TRACKS, TRACK_ENDED, 2, true, 0},
            {SEQUENTIAL, OFF, null, 0, true, 2},
            {SEQUENTIAL, ALL_TRACKS, null, 2, true, 1},
            // shuffle order 2, 0, 1: track 2 plays first, track 1 last
            {SHUFFLE, OFF, TRACK_ENDED, 2, true, 0},
            {SHUFFLE, OFF, TRACK_ENDED, 1, false, 1},
            {SHUFFLE, OFF, MANUAL, 1, true, 2},
            {SHUFFLE, ONE_TRACK, TRACK_ENDED, 1, true, 1},
            {SHUFFLE, ALL_TRACKS, TRACK_ENDED, 1, true, 2},
            {SHUFFLE, OFF, null, 2, true, 1},
            {SHUFFLE, OFF, null, 0, true, 2},
        };
        for (Object[] row : table) {
            Playlist playlist = playlist();
            playlist.shuffleMode = (Playlist.ShuffleMode) row[0];
            playlist.repeatMode = (Playlist.RepeatMode) row[1];
            // A fixed order replaces the random one, so the shuffle rows give the same result on
            // every run.
            playlist.shuffleOrder = Arrays.asList(2, 0, 1);
            playlist.setCurrentIndex((Integer) row[3]);
            boolean moved = row[2] == null ? playlist.playPrevious() : playlist.moveNext((Playlist.AdvanceReason) row[2]);
            // The row is the failure message, so a failing case shows which row broke.
            assertEquals(Arrays.toString(row), Arrays.asList(row[4], row[5]), Arrays.asList(moved, playlist.getCurrentIndex()));
        }
        // An Expander with no tracks added gives an empty playlist, on which neither move
        // succeeds.
        Playlist empty = new Playlist.Expander("e", "E").expand();
        assertFalse(empty.moveNext(MANUAL));
        assertFalse(empty.playPrevious());
    }

    // A saved playlist loads back with its tracks, modes, shuffle order, current index and state.
    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        Playlist playlist = playlist();
        playlist.getTrack(1).artist = "Artist";
        playlist.shuffleMode = SHUFFLE;
        playlist.repeatMode = ONE_TRACK;
        // shuffle() picks an order at random, and the round trip compares whatever order it
        // produced.
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        playlist.state = AudioService.PlaybackState.Paused;
        // The playlist is written with FileData to FILE, the same file load() reads.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.FileData(playlist).write(out);
        }

        Playlist loaded = load();

        assertEquals(playlist.tracks, loaded.tracks);
        assertEquals("Artist", loaded.getTrack(1).artist);
        assertEquals(SHUFFLE, loaded.shuffleMode);
        assertEquals(ONE_TRACK, loaded.repeatMode);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.state);
        assertTrue(loaded.isSameAs(playlist));
    }

    // A file older than a day, or stamped in the future, is stale; with no age limit it loads.
    @Test
    public void staleFileIsNotLoaded() throws Exception {
        listen();
        // This hand-built intent names only the file. By the expected results, it loads a file
        // just under a day old and rejects one just over a day old, as well as one stamped a
        // minute in the future (age -60000).
        Intent load = new Intent(MANAGER + "action.LOAD", null, host.app, Audio487937_PlaylistManager.class)
                .putExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.FILENAME", FILE);
        for (long age : new long[] {DAY - 60000, DAY + 60000, -60000}) {
            writeFile(age);
            // settle() hands the started intent to the manager and runs its worker looper, so each
            // load has broadcast its result before the next file is written.
            host.app.startService(load);
            host.settle();
        }
        writeFile(DAY + 60000);
        // This intent from createLoadIntent loads the file that is over a day old, which gives the
        // fourth, PLAYLIST_LOADED result.
        host.app.startService(Audio487937_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"), heard);
    }

    // A cancel that arrives while an expand request runs, before it starts expanding, is its one result.
    @Test
    public void cancelBeforeExpandingIsReportedOnce() {
        listen();
        Audio487937_PlaylistManager manager = host.service(Audio487937_PlaylistManager.class);
        Audio487937_PlaylistManager.setLoadedPlaylist(playlist());

        // onStartCommand is called directly, so the cancel is recorded before onHandleIntent runs
        // the expand on the test thread.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio487937_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND", null, host.app, Audio487937_PlaylistManager.class));
        host.settle();

        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
        // Besides the broadcast, the status is also stored, and readStatus() reads it back from
        // the preferences.
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio487937_PlaylistManager.readStatus(host.app));
    }

    // An unknown status name in the manager's preferences makes readStatus throw, as documented.
    @Test
    public void unknownStatusNameThrows() {
        // With nothing stored yet, readStatus() gives UNKNOWN.
        assertEquals(PlaylistManagerStatus.UNKNOWN, Audio487937_PlaylistManager.readStatus(host.app));
        // This writes a STATUS name that matches no PlaylistManagerStatus constant into the
        // manager's preferences. commit() writes it synchronously, before the read.
        host.app.getSharedPreferences("com.torvevio.libye.elynaapp.Audio487937.PlaylistManager", 0).edit()
                .putString("STATUS", "RENAMED").commit();
        assertThrows(IllegalArgumentException.class, () -> Audio487937_PlaylistManager.readStatus(host.app));
    }

    /** Records the manager's broadcasts, with the status of a PLAYLIST_NOT_LOADED or ERROR. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists it, because a
        // filter must hold every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.torvevio.libye.elynaapp.PlaylistManager.extra.STATUS");
                // The added 10 characters skip "broadcast.". For example, MANAGER +
                // "broadcast.ERROR" with the status CANCELLED_EXPANDING is recorded as
                // "ERROR:CANCELLED_EXPANDING".
                heard.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private static Playlist playlist() {
        // The same three strings fill the first three arrays, and the kinds make the first two
        // tracks ON_DEMAND and the third LIVE.
        String[] files = {"a.wav", "b.wav", "http://127.0.0.1/c"};
        return new Playlist.Expander("id", "name").addTracks(files, files, files, new String[] {"ON_DEMAND", "ON_DEMAND", "LIVE"}).expand();
    }

    private Playlist load() throws Exception {
        Playlist.FileData data = new Playlist.FileData();
        data.load(host.app, FILE);
        return new Playlist(data, host.app);
    }

    /** Saves a playlist in the file as if it had been saved age ms ago. */
    private void writeFile(long age) throws Exception {
        // The write goes to a buffer that is thrown away, and only data.json is kept. It is
        // wrapped with a timestamp age ms in the past, so a negative age stamps the file in the
        // future.
        Playlist.FileData data = new Playlist.FileData(playlist());
        data.write(new DataOutputStream(new ByteArrayOutputStream()));
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(new JSONObject().put("timestamp", System.currentTimeMillis() - age).put("playlist", data.json).toString().getBytes());
        }
    }
}
