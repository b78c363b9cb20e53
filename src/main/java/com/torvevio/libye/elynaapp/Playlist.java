package com.torvevio.libye.elynaapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, the order they play in and the rules for moving on.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked, or the playing track ended.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String ownerClassName;
    public String folder;
    public List<AudioItem> tracks = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistExpander.ExpandStatus expandStatus;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    // The template that an expansion starts from
    String order;
    String groups;
    String rules;
    int targetLength;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that a loaded file holds. A file that does not hold one throws.
     */
    Playlist(FileData fileData, Context context) throws IOException {
        try {
            JSONObject json = fileData.json;
            id = optString(json, "id");
            name = optString(json, "name");
            ownerClassName = optString(json, "ownerClassName");
            folder = optString(json, "folder");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            String status = optString(json, "expandStatus");
            expandStatus = status != null ? PlaylistExpander.ExpandStatus.valueOf(status) : null;
            state = AudioService.PlaybackState.valueOf(json.getString("state"));
            order = optString(json, "order");
            groups = optString(json, "groups");
            rules = optString(json, "rules");
            targetLength = json.optInt("targetLength");
            JSONArray items = json.getJSONArray("tracks");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem track = new AudioItem(optString(item, "url"), optString(item, "title"), optString(item, "description"),
                        AudioItem.StreamType.valueOf(item.getString("streamType")));
                track.artist = optString(item, "artist");
                track.album = optString(item, "album");
                track.year = optString(item, "year");
                tracks.add(track);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Whether this app keeps its playlist in the saved file rather than building it from
     * resources each time.
     */
    static boolean isSaved(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_saved);
    }

    /**
     * Called before two playlists are compared field by field. Their fields are compared as they
     * stand, so there is nothing to prepare.
     */
    static void prepare() {
    }

    public int size() {
        return tracks != null ? tracks.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The track's url, which is also its key in the audio cache.
     */
    public String getTrackFile(int index) {
        AudioItem track = getTrack(index);
        return track != null ? track.url : null;
    }

    /**
     * The same playlist, by id and owner.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /**
     * Puts a new random order of all track indexes in shuffleOrder.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Where the current track stands in the play order, or -1.
     */
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves back one track in the play order, wrapping from the first to the last.
     */
    public boolean playPrevious() {
        if (size() == 0) {
            return false;
        }
        int position = playPosition() - 1;
        currentIndex = trackAt(position < 0 ? size() - 1 : position);
        return true;
    }

    /**
     * Moves on one track in the play order. A manual move always moves, wrapping at the end. When
     * a track ends, ONE_TRACK stays on it, ALL_TRACKS wraps and OFF stops after the last track:
     * false means playback stops.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= size()) {
            if (ended && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    static List<AudioItem> createTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamType.valueOf(types[i])));
        }
        return tracks;
    }

    /**
     * Builds a playlist from its settings and, when given, its tracks.
     */
    public static class PlaylistExpander {

        /**
         * Where the playlist's tracks came from.
         */
        public enum ExpandStatus { FROM_RESOURCES, EXPANDED }

        String id;
        ExpandMode expandMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        ExpandStatus expandStatus;
        private List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(Context context) {
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = createTracks(files, titles, descriptions, types);
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandStatus = expandStatus;
            playlist.tracks = tracks;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist template into its tracks, on the playlist manager's worker thread.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE }

        String order;
        String groups;
        String rules;
        int targetLength;
        volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.addAll(createTracks(files, titles, descriptions, types));
            return this;
        }

        /**
         * The expanded playlist: the tracks in order, at most targetLength of them when that is
         * set. Null once cancelled.
         */
        Playlist expand() {
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.order = order;
            playlist.groups = groups;
            playlist.rules = rules;
            playlist.targetLength = targetLength;
            playlist.expandStatus = PlaylistExpander.ExpandStatus.EXPANDED;
            playlist.tracks = new ArrayList<>(targetLength > 0 && targetLength < tracks.size() ? tracks.subList(0, targetLength) : tracks);
            state = State.DONE;
            return cancelled ? null : playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist's saved JSON file and when it was saved.
     */
    public static class FileData {

        public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile State state;
        long timestamp;
        JSONObject json;
        private Playlist playlist;

        FileData() {
        }

        FileData(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none and IOException when
         * it cannot be read.
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist, stamped with the time now.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", track.url).put("title", track.title).put("description", track.description)
                            .put("artist", track.artist).put("album", track.album).put("year", track.year)
                            .put("streamType", track.streamType.name()));
                }
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("ownerClassName", playlist.ownerClassName)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("expandMode", playlist.expandMode.name())
                        .put("expandStatus", playlist.expandStatus != null ? playlist.expandStatus.name() : null)
                        .put("state", playlist.state.name()).put("order", playlist.order).put("groups", playlist.groups)
                        .put("rules", playlist.rules).put("targetLength", playlist.targetLength)
                        .put("shuffleOrder", playlist.shuffleOrder != null ? new JSONArray(playlist.shuffleOrder) : null)
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
