/*
 * Downloads run one intent at a time on the IntentService worker thread, each fetching a source
 * URL into a target path and reporting back through local broadcasts that carry the request's own
 * extras. A CANCEL for a URL is recorded at once in onStartCommand in a synchronized set shared
 * with the worker. The worker checks that set before starting and after each read, so a waiting
 * download ends as CANCELLED and a running one also deletes its partial file. Non-2xx replies,
 * rejected content types and I/O failures end as ERROR with a message.
 */
package com.torvevio.libye.elynaapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per intent to a file, one at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.torvevio.libye.elynaapp.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.torvevio.libye.elynaapp.extra.FROM_URI";

    /**
     * URLs whose CANCEL arrived but has not yet been applied: added on the main thread, checked
     * and removed on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Marks a CANCEL's URL at once, so a running or queued download of it stops. The CANCEL is
     * still queued; when it comes up it clears the mark, so later downloads of the URL run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        // Consumes a mark left by a CANCEL that arrived while this download waited, so no
        // connection is opened and no file is created.
        if (cancelled.remove(from)) {
            broadcast(result("CANCELLED", intent));
            return;
        }
        File file = new File(intent.getStringExtra("com.torvevio.libye.elynaapp.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.torvevio.libye.elynaapp.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 304
            // and 404 give 3 and 4 and are reported as errors.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.libye.elynaapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". List entries must therefore be lowercase and
            // have no parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            broadcast(result("DOWNLOADING", intent));
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                // Starting at 0 makes the first chunk report at once, since elapsedRealtime counts
                // from boot.
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel takes effect within one 16384-byte
                    // buffer. Removing the mark lets a later download of the same URL run.
                    if (cancelled.remove(from)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most a few progress reports a second.
                    if (SystemClock.elapsedRealtime() - lastReport >= 250) {
                        lastReport = SystemClock.elapsedRealtime();
                        broadcast(result("PROGRESS", intent)
                                .putExtra("com.torvevio.libye.elynaapp.extra.PROGRESS_BYTES", done)
                                .putExtra("com.torvevio.libye.elynaapp.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The file is deleted only here, after the try-with-resources block has closed both
            // streams.
            if (stopped) {
                file.delete();
                broadcast(result("CANCELLED", intent));
            } else {
                broadcast(result("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Also reached when the connection or the file cannot be opened, including on
            // timeouts, so the file may not exist yet.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on the early returns for HTTP and content-type errors too.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A result broadcast carrying all extras of the request.
     */
    private static Intent result(String name, Intent request) {
        Intent intent = new Intent("com.torvevio.libye.elynaapp.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can match a result to its request by FROM_URI
        // or any other extra they sent.
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        broadcast(result("ERROR", request).putExtra("com.torvevio.libye.elynaapp.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
