package com.torvevio.libye.elynaapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's or stream's metadata in the background and hands it to the completion handler
 * on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    /** Points a retriever at the track to read; see readTrackTags. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    private final TrackInfoTaskCompletionHandler completionHandler;

    TrackInfoTask(TrackInfoTaskCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        completionHandler.executeTaskComplete(metadata);
    }

    @Override
    protected void onCancelled() {
        completionHandler.executeTaskCancelled();
    }

    /**
     * Reads a track's own tags: "artist - title" (or the title alone) as the stream title, and the
     * bitrate in kbps, with online set to 1 because the track could be read. A track with neither
     * title nor bitrate, or one the retriever cannot read, gives StreamMetadata.empty().
     */
    static StreamMetadata readTrackTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            source.setOn(retriever);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            if ((title == null) && (bitrate == null)) {
                return StreamMetadata.empty();
            }

            StreamMetadata metadata = new StreamMetadata(((title != null) && (artist != null)) ? artist + " - " + title : title);
            metadata.online = 1;

            if (bitrate != null) {
                // The retriever gives bits per second; the dialog shows kbps, as the status page does.
                metadata.bitrate = (int) Math.round(Long.parseLong(bitrate) / 1000.0);
            }

            return metadata;
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }
}
