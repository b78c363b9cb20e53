package com.torvevio.libye.elynaapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, /7.html on the stream's server, and hands back its listener
 * figures, status, bitrate and song title.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /** Receives a fetched status page, or the page text and an error code. */
    interface DownloadCallback {
        void onDownloadComplete(StreamMetadata metadata);

        void onDownloadError(String html, int errorCode);
    }

    private static final int TIMEOUT_MILLISECS = 10000;

    public ShoutcastInfoTask(TrackInfoTaskCompletionHandler completionHandler) {
        super(completionHandler);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Such servers send the page only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Timeouts, so a silent server does not hold the (serial) AsyncTask queue forever.
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();

                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }

                reader.close();
                return parseStatusPage(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }

    /**
     * Parses "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
     * title" (HTML tags around it are dropped; the title is everything after the sixth comma).
     * Anything else gives StreamMetadata.empty().
     */
    static StreamMetadata parseStatusPage(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return StreamMetadata.empty();
        }

        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
