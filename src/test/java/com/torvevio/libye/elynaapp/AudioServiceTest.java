/*
 * Drives the playlist screen and checks what AudioService reports against what the screen shows,
 * with a fresh Host in each test. Each helper performs one user action, such as tapping a row,
 * clicking a button, picking a menu item or letting time pass. It then calls host.settle(), so
 * that started services, the main looper and background work have all run before any assertion.
 * Every test calls launch() first, because the helpers read the fields it sets.
 */
package com.torvevio.libye.elynaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback as the playlist screen drives AudioService: rows, buttons, menu items and seek bar.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * These stay null until launch() sets them, and every helper below reads at least one of them.
     */
    private Host host;
    private Audio487937 screen;
    private AudioService service;

    /** Launches the screen with its bound service. */
    private void launch() {
        host = new Host();
        screen = host.launch().get();
        // Host creates each service only once, so this is the same AudioService instance that the
        // screen's binds reach.
        service = host.service(AudioService.class);
    }

    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // scrollToPosition only records the request, and the measure and layout steps make the
        // list place the row. Without them, findViewHolderForAdapterPosition can return null and
        // the click would throw.
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // The shadow sends the item to the screen's options-menu handler, as a user's pick would.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void idle(int millis) {
        // This moves the main looper's clock ahead by millis and runs the messages due in that
        // span. For example, idle(Host.TRACK_DURATION) moves 180000 ms, which reaches the end of
        // any track, because Host gives every source that duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private Playlist screenPlaylist() {
        // This is the adapter's own playlist object, so its index can differ from the track the
        // service plays once the service has left it.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The service's position is at millis, give or take the frames that settle() lets pass. */
    private void assertPosition(int millis) {
        int position = service.getPosition();
        // For example, assertPosition(5000) accepts any position from 5000 to 5999.
        assertTrue("position " + position, position >= millis && position < millis + 1000);
    }

    private String playingTitle() {
        return service.getCurrentItem().title;
    }

    // Tapping a row plays it: title, pause button, seek bar and total time follow.
    @Test
    public void tappingRowPlaysIt() {
        launch();
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Host.TRACK_DURATION is 180000 ms, which is 180 s, so the total time reads "3:00".
        assertEquals(Host.TRACK_DURATION, seekBar.getMax());
        assertEquals("3:00", text(R.id.time_total));
    }

    // Pause, then play, resumes the same track where it was.
    @Test
    public void pauseThenPlayResumes() {
        launch();
        tapRow(1);
        idle(5000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // If the second 5000 ms wait counted while paused, the position would be near 10000, so
        // assertPosition(5000) shows that pausing froze it.
        idle(5000);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Tone", playingTitle());
        assertPosition(5000);
        assertTrue(shown(R.id.pause));
    }

    // The stop menu item stops playback.
    @Test
    public void stopMenuItemStops() {
        launch();
        tapRow(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping resets the shown current time to zero, even though the track had been playing.
        assertEquals("0:00", text(R.id.time_current));
    }

    // Next/previous go through the service on this playlist, else move only the list's index.
    @Test
    public void nextAndPreviousFollowWhoPlays() {
        launch();
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone", playingTitle());
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", playingTitle());

        service.setPlaylist(null); // the service leaves this playlist, as for another screen's
        // With the service detached, next moves the list from 0 to 1, and prev moves it back to 0.
        // The next prev wraps to 3, the last of the four rows, while the service keeps playing
        // "Morning Tone".
        click(R.id.next);
        assertEquals(1, screenPlaylist().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(3, screenPlaylist().getCurrentIndex());
        assertEquals("Morning Tone", playingTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    // Dragging the seek bar seeks the service and shows the new time.
    @Test
    public void draggingSeekBarSeeks() {
        launch();
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 60000 ms is
        // shown as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertPosition(60000);
        assertEquals("1:00", text(R.id.time_current));
        assertEquals(60000, seekBar.getProgress());
    }

    // At a track's end the repeat mode picks what plays next.
    @Test
    public void repeatModeDecidesAfterTrackEnds() {
        launch();
        // With repeat off, the end of row 3, the last row, stops playback.
        menu(R.id.repeat_mode_off);
        tapRow(3);
        idle(Host.TRACK_DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        // With repeat single, row 1's end starts the same track again from position 0.
        menu(R.id.repeat_mode_single);
        tapRow(1);
        idle(Host.TRACK_DURATION);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Tone", playingTitle());
        assertPosition(0);

        // With repeat all, row 3's end wraps to row 0.
        menu(R.id.repeat_mode_all);
        tapRow(3);
        idle(Host.TRACK_DURATION);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Morning Tone", playingTitle());
    }

    // A player error shows its message as the title.
    @Test
    public void playerErrorShowsAsTitle() {
        launch();
        // Preparing track 2's url now fails with the IOException, so tapping its row ends in
        // Stopped, with the error text as the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(screenPlaylist().getTrack(2).url), new IOException("unreachable"));
        tapRow(2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Playback error (1, -1004)", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
