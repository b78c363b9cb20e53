package com.torvevio.libye.elynaapp;

import java.util.HashMap;

/** Reads the tags of a track at a web address. */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(TrackInfoTaskCompletionHandler completionHandler) {
        super(completionHandler);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        return readTrackTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }
}
