package com.torvevio.libye.elynaapp;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a track among the app's assets; closes the descriptor afterwards. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskCompletionHandler completionHandler) {
        super(completionHandler);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... fds) {
        final AssetFileDescriptor fd = fds[0];

        try {
            return readTrackTags(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // Already read; nothing to do.
            }
        }
    }
}
