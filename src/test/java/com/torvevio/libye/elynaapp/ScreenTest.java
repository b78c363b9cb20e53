/*
 * Checks the playlist screen after a launcher start, with a new Host and launch before each test.
 * Helpers perform an action on a row, a view or a dialog, then settle the Host. They read back a
 * toast, a dialog's item titles, or the text of the ACTION_SEND intent the screen started. Some
 * tests change track tags or modes and check how the screen shows them. Others restart or rotate
 * the screen through the controller and check what survives.
 */
package com.torvevio.libye.elynaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The playlist screen as the launcher starts it: its list, menus, modes, sharing and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each test instance gets its own Host, whose constructor clears the statics left by earlier
     * tests.
     */
    private final Host host = new Host();
    private ActivityController<Audio487937> controller;
    private Audio487937 screen;

    @Before
    public void launch() {
        controller = host.launch();
        screen = controller.get();
    }

    // The start shows the screen's title, "No track" and one row per track.
    @Test
    public void startShowsTitleNoTrackAndRows() {
        assertEquals("Audio Playlist", screen.getTitle().toString());
        assertEquals("No track", text(screen.findViewById(R.id.track_title)));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Morning Tone", rowTitle(0));
        // Scrolling only takes effect once the main looper runs layout, after which the last
        // visible child is the fourth row.
        list().scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Elyna Live", rowTitle(list().getChildCount() - 1));
    }

    // A long press opens the row's menu; the ringtone item only shows on a device with a phone.
    @Test
    public void contextMenuOffersRingtoneOnlyWithPhone() {
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                items(longPress(0)));
        // Once the device reports no phone, the ringtone item is left out.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(List.of("Track info", "Set as notification sound", "Set as alarm sound", "Share"), items(longPress(0)));
    }

    // Shuffle and repeat: each tap moves the mode on, says so and shows it; a new launch keeps them.
    @Test
    public void modesCycleWithToastsAndSurviveRestart() {
        // Shuffle switches between two states, while repeat cycles from off to one track, to all
        // tracks, and back to off. Only the icon tells one track from all, since lit() is true for
        // both.
        assertEquals("Shuffle is on", tap(R.id.indicator_shuffle));
        assertTrue(lit(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", tap(R.id.indicator_shuffle));
        assertFalse(lit(R.id.indicator_shuffle));
        assertEquals("Repeating the current song", tap(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals("Repeating all songs", tap(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertTrue(lit(R.id.indicator_repeat));
        assertEquals("Repeat is off", tap(R.id.indicator_repeat));
        assertFalse(lit(R.id.indicator_repeat));

        tap(R.id.indicator_shuffle);
        tap(R.id.indicator_repeat);
        // The relaunch uses the same Host, so the shuffle-on and repeat-one modes set just before
        // come back. The next taps continue from them, turning shuffle off and moving repeat to
        // all.
        controller.pause().stop().destroy();
        screen = host.launch().get();
        assertTrue(lit(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals("Shuffle is off", tap(R.id.indicator_shuffle));
        assertEquals("Repeating all songs", tap(R.id.indicator_repeat));
    }

    // Share sends the current track's listening-to text, or the station name when there is none.
    @Test
    public void shareSendsCurrentTrackOrStation() {
        // Before any track has played, the share text names the station.
        assertEquals("Listening to Elyna FM", shareFromMenu());
        play(1);
        assertEquals("Listening to Evening Tone", shareFromMenu());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        // Stopping keeps the last track as the current one for sharing.
        assertEquals("Listening to Evening Tone", shareFromMenu());
    }

    // "Go to current track" answers with its toast.
    @Test
    public void gotoCurrentTrackShowsToast() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    // Rotating keeps the now-playing text and an open track-info dialog.
    @Test
    public void rotationKeepsNowPlayingAndTrackInfo() {
        play(0);
        // The dialog is for row 1 while row 0 plays, so the title checks below can tell the two
        // apart.
        pick(longPress(1), "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Evening Tone", text(info.findViewById(R.id.title_text)));

        Audio487937 old = screen;
        Configuration land = new Configuration(screen.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, so screen now refers to a new instance.
        screen = controller.configurationChange(land).get();
        // Robolectric does not restore managed dialogs: do Android's part and reopen the one that was open.
        screen.showDialog(shadowOf(old).getLastShownDialogId());
        host.settle();
        assertEquals("Morning Tone", text(screen.findViewById(R.id.track_title)));
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog is a new Dialog object showing the same track.
        assertNotSame(info, restored);
        assertEquals("Evening Tone", text(restored.findViewById(R.id.title_text)));
    }

    // The listening-to text puts the tags present in parentheses after the title, then a web address.
    @Test
    public void nowPlayingTextFromTags() {
        Playlist playlist = ((PlaylistAdapter) list().getAdapter()).playlist;
        AudioItem asset = playlist.getTrack(0), web = playlist.getTrack(2);
        assertEquals("Listening to Morning Tone", shareRow(0));
        // Present tags are joined with commas inside the parentheses, and an empty album is
        // skipped just as a null one is. The web track also gets its address after the
        // parentheses, and with an empty title only the address remains.
        tag(asset, "A", "B", "1999");
        assertEquals("Listening to Morning Tone (A, B, 1999)", shareRow(0));
        tag(asset, "A", "", "1999");
        assertEquals("Listening to Morning Tone (A, 1999)", shareRow(0));
        tag(asset, null, "B", "1999");
        assertEquals("Listening to Morning Tone (B, 1999)", shareRow(0));
        tag(asset, null, null, "1999");
        assertEquals("Listening to Morning Tone (1999)", shareRow(0));
        tag(web, "A", null, null);
        assertEquals("Listening to Radio Replay (A) http://localhost:8000/ondemand.wav", shareRow(2));
        web.title = "";
        assertEquals("Listening to http://localhost:8000/ondemand.wav", shareRow(2));
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String rowTitle(int child) {
        return text(list().getChildAt(child).findViewById(R.id.row_title));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void play(int row) {
        list().getChildAt(row).performClick();
        host.settle();
    }

    private String tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    // An indicator that is on takes the play button's colour; one that is off, the dimmer accent.
    private boolean lit(int id) {
        ImageView play = screen.findViewById(R.id.play);
        // The two colour filters are compared with equals(), so any indicator whose filter matches
        // the play button's counts as lit.
        return ((ImageView) screen.findViewById(id)).getColorFilter().equals(play.getColorFilter());
    }

    private int repeatIcon() {
        // The shadow gives the resource id the current drawable was created from, which tells the
        // repeat-one icon from the repeat-all icon.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private AlertDialog longPress(int row) {
        // getChildAt takes a child index, which matches the adapter row only while the list is
        // scrolled to the top.
        list().getChildAt(row).performLongClick();
        host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }

    private void pick(AlertDialog menu, String title) {
        // The position comes from the shown titles, so a title that is missing gives -1.
        shadowOf(menu).clickOnItem(items(menu).indexOf(title));
        host.settle();
    }

    private String shared() {
        // Each call takes the next started activity off the shadow's queue, so each share reads
        // its own intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareFromMenu() {
        shadowOf(screen).clickMenuItem(R.id.share);
        return shared();
    }

    private String shareRow(int row) {
        pick(longPress(row), "Share");
        return shared();
    }

    private static void tag(AudioItem item, String artist, String album, String year) {
        item.artist = artist;
        item.album = album;
        item.year = year;
    }
}
