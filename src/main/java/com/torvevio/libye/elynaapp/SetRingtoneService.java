/*
 * Each intent is handled off the main thread by onHandleIntent, which reads the item, asset folder
 * and sound type from the extras and passes them to setSound. setSound chooses the public folder
 * and MediaStore flag, builds the file name and title, opens the source from assets or over HTTP,
 * creates the MediaStore row, copies the bytes and then sets the default. Its Uri, or a thrown
 * exception, becomes the one local broadcast sent per intent.
 */
package com.torvevio.libye.elynaapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder for ringtones, notification or alarm sounds, enters it
 * in MediaStore, makes it the default sound of that type and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Callers put a parcelable AudioItem under EXTRA_AUDIO_ITEM, an optional assets subfolder
     * under EXTRA_AUDIO_FOLDER, and a RingtoneManager TYPE_ constant under EXTRA_RINGTONE_TYPE.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.torvevio.libye.elynaapp.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.torvevio.libye.elynaapp.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.torvevio.libye.elynaapp.SetRingtoneService.RINGTONE_TYPE";
    /**
     * These result actions carry no extras, so a receiver learns only whether the last request
     * worked.
     */
    public static final String ACTION_RINGTONE_SET = "com.torvevio.libye.elynaapp.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.torvevio.libye.elynaapp.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an item, setSound is never called and the request ends as ACTION_ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When no type is given, the sound becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri uri = null;
        if (item != null) {
            try {
                uri = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                // uri stays null: reported as ERROR below.
            }
        }
        // Both outcomes of setSound that leave uri null lead here: an insert that returned null,
        // or an exception.
        Intent result = new Intent(uri != null ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Every category on an intent must appear in the receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track, enters it in MediaStore and sets it as default; returns its Uri or null. */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm keeps these ringtone values.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }

        // The name is the title when there is one, with the URL's extension.
        String name = Uri.parse(item.url).getLastPathSegment();
        String title = name;
        if (item.title != null && item.title.trim().length() > 0) {
            // The dot is found in the URL's own name, so the extension survives the renaming. For
            // example, ".../bell.mp3" with the title " A/B: Live " gives the title "A/B: Live" and
            // the name "A_B_ Live.mp3".
            int dot = name.lastIndexOf('.');
            title = item.title.trim();
            name = title.replaceAll("[\\\\/:*?\"<>|]", "_") + (dot >= 0 ? name.substring(dot) : "");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the final name's extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(flag, true);

        HttpURLConnection connection = null;
        InputStream in;
        // For asset items the folder is put in front of the url. For example, folder "tones" and
        // url "chime.ogg" open "tones/chime.ogg".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            in = connection.getInputStream();
        }
        Uri uri;
        OutputStream out;
        // From Q onward, the row is inserted first and the bytes are written through its Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 MediaStore picks the file itself and refuses a path from the app.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            // Before Q, the file is written directly and the row only records its absolute path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = new FileOutputStream(file);
        }
        // Both streams close before the finally block runs, output before input, so the file is
        // complete before the default is set.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            // Only the HTTP path has a connection to release.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The default is changed only after the whole copy succeeded; an exception thrown above
        // skips it.
        if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return uri;
    }
}
