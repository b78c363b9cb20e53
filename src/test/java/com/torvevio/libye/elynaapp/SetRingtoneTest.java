package com.torvevio.libye.elynaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

/** Setting a track as ringtone, notification or alarm sound from the track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private Host host;
    private Audio487937 screen;

    @Before
    public void setUp() {
        // The device's media provider: it knows the MIME type of the uri RingtoneManager checks.
        ShadowContentResolver.registerProviderInternal("0@media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return "audio/x-wav"; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch().get();
    }

    /** Picks the item of the given group in the context menu the track's row builds. */
    private void pick(int group, int track) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.scrollToPosition(track);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(chosen);
        host.settle();
    }

    /** Sets the app's write-settings access, as the system settings screen does. */
    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    }

    /** The default sound of the type is a MediaStore audio entry holding the asset's bytes. */
    private void assertSound(int type, String asset) throws IOException {
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound(type)));
        try (InputStream stored = screen.getContentResolver().openInputStream(sound(type)); InputStream track = screen.getAssets().open(asset)) {
            assertArrayEquals(track.readAllBytes(), stored.readAllBytes());
        }
    }

    // Each menu item copies an asset track and makes it the default sound of its type.
    @Test
    public void setsAssetTrackAsEachSound() throws IOException {
        pick(RINGTONE, 0);
        pick(NOTIFICATION, 1);
        pick(ALARM, 0);

        assertSound(RingtoneManager.TYPE_RINGTONE, "morning_tone.wav");
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "evening_tone.wav");
        assertSound(RingtoneManager.TYPE_ALARM, "morning_tone.wav");
    }

    // Without write-settings access the rationale's OK opens the settings screen, and a grant there sets the sound.
    @Test
    public void asksForWriteSettingsThenSetsSound() throws IOException {
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(ALARM, 1);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(rationale).getMessage());

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(50, request.requestCode);
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.settle();
        assertSound(RingtoneManager.TYPE_ALARM, "evening_tone.wav");
    }

    // Rules: a live stream, and any track without mounted external storage, is refused with a toast.
    @Test
    public void refusesLiveStreamAndMissingStorage() {
        pick(NOTIFICATION, 3);
        assertEquals("A live stream cannot be set as a notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(RINGTONE, 0);
        assertEquals("No external storage: unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }
}
