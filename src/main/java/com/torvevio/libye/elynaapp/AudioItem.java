package com.torvevio.libye.elynaapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the app or a web address, with its tags.
 */
public class AudioItem implements Parcelable {

    /**
     * How the track is played. The names are the strings of the track-types array.
     */
    public enum StreamType {
        ON_DEMAND, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.ON_DEMAND);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType streamType;

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /**
     * An http or https address, which can be shared.
     */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * A file among the app's assets: a url without a scheme.
     */
    public boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains("://");
    }

    /**
     * A web file that the audio cache can download.
     */
    public boolean isCacheable() {
        return hasUrl();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the url and drops a trailing '/', so the same address written two ways matches.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The same item, or items with the same normalized url ignoring case. False when either is null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b) || (a.url != null && b.url != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) o;
        return ObjectUtils.equal(url, item.url) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && streamType == item.streamType;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
