/*
 * Holds a playlist's tracks and play state and moves the current index through them in play order.
 * PlaylistBuilder makes a fresh playlist from resource arrays. PlaylistFileState reads the JSON
 * file with load, the Playlist(PlaylistFileState, Context) constructor turns that JSON into
 * fields, and PlaylistFileState(Playlist) turns a playlist back into JSON for write. Navigation
 * goes through order(), which picks shuffleOrder or plain index order, so moveToNext,
 * moveToPrevious and shuffle rely on shuffleOrder holding each index once. currentIndex is -1 when
 * no track is current.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its identity, shuffle and repeat modes and the current track.
 * A playlist's id is its resource path, which is also the asset folder of its asset tracks.
 */
public class Playlist {
    public enum PlaylistOrigin { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a user's prev / next; TRACK_ENDED is the end of a track, where ONE_TRACK repeats.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public List<AudioItem> items = new ArrayList<>();
    public String playlistId;
    public String title;
    public String description;
    public String type;
    public int flag;
    public PlaylistOrigin origin;
    public String resourcePath;
    public String folder;
    public String className;
    public PlaylistBuilder.LoadMode loadMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Indexes into items in play order; ignored unless it has exactly one entry per track.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex does not check it against items.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Reads the playlist from a file state that has loaded its file.
     */
    public Playlist(PlaylistFileState fileState, Context context) throws IOException {
        try {
            JSONObject json = fileState.json;
            // optString maps a missing key and an explicit JSON null alike to null.
            playlistId = optString(json, "playlistId");
            title = optString(json, "title");
            description = optString(json, "description");
            type = optString(json, "type");
            flag = json.optInt("flag");
            // origin and loadMode may be absent, since toJson leaves nulls out; absence gives null
            // rather than an error.
            origin = json.has("origin") ? PlaylistOrigin.valueOf(json.getString("origin")) : null;
            resourcePath = optString(json, "resourcePath");
            folder = optString(json, "folder");
            className = optString(json, "className");
            loadMode = json.has("loadMode") ? PlaylistBuilder.LoadMode.valueOf(json.getString("loadMode")) : null;
            // These three are required: a missing key throws JSONException and an unknown name
            // IllegalArgumentException, and both become IOException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(optString(t, "uri"), optString(t, "title"),
                        optString(t, "description"), AudioItem.TrackType.parse(optString(t, "type")));
                item.artist = optString(t, "artist");
                item.album = optString(t, "album");
                item.year = optString(t, "year");
                items.add(item);
            }
            // Absent means no shuffle order, so order() falls back to list order.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            currentIndex = json.optInt("currentIndex", -1);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private static String optString(JSONObject json, String name) {
        // JSONObject.isNull is true both for a missing key and for JSON null.
        return json.isNull(name) ? null : json.optString(name);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The play order: the shuffle order while shuffling with one that covers the list, else the
     * list's own order.
     */
    private List<Integer> order() {
        // The size check means a stale order, e.g. 3 entries for a list grown to 4, is ignored
        // until shuffle runs again.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order; past the last one it wraps only with ALL_TRACKS.
     * At the end of a track ONE_TRACK stays on it. Returns false when the index did not move on.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only a natural end repeats with ONE_TRACK, returning true with the index unchanged; a
        // MANUAL next moves on as OFF would.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        // indexOf is -1 when no track is current, so position + 1 is 0 and the first track in play
        // order is chosen.
        int position = order.indexOf(currentIndex);
        // Example, list order with 3 tracks and current 2: position 2 and 3 is not < 3, so
        // ALL_TRACKS gives 0 and OFF returns false.
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one it wraps only with
     * ALL_TRACKS. Returns false when the index did not move.
     */
    public boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        // Example, order [2,0,1] with current 0: position 1, so the index moves to 2.
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Also reached with position -1, so with ALL_TRACKS and no current track this picks
            // the last track, not the first.
            currentIndex = order.get(order.size() - 1);
        } else if (position < 0) {
            // Without ALL_TRACKS and with no current track, starts at the first track in play
            // order.
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * A new random order holding each track once, starting with the current track if there is one.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value, not the element at that position; e.g.
            // [2,0,1] with current 1 becomes [1,2,0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * The key under which the track's playback position is kept; null for an invalid index.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        // Keyed by playlistId, so the same track in another playlist, or after an id change, has a
        // separate key.
        return item != null ? playlistId + "|" + AudioItem.normalizeUri(item.uri) : null;
    }

    /**
     * True when other is the same playlist, possibly saved, loaded or expanded since.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id is never the same as any, not even itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Whether the app's playlist is built by the manager from its resources and kept in a file.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.audio_playlist_expandable);
    }

    /**
     * Builds a playlist from the four track arrays. The builder made for a context starts with no
     * id; the id then comes from the resource path.
     */
    public static class PlaylistBuilder {
        public enum LoadMode { RESOURCES, PENDING, RUNNING }

        public String playlistId;
        public String title;
        public String description;
        public String type;
        public int flag;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public String resourcePath;
        public String folder;
        public String className;
        /**
         * Volatile so another thread sees RUNNING or RESOURCES while setTracks runs.
         */
        public volatile LoadMode loadMode = LoadMode.PENDING;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by cancel from another thread; setTracks checks it before each track.
         */
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, LoadMode loadMode) {
            this.playlistId = playlistId;
            // The id doubles as the resource path.
            this.resourcePath = playlistId;
            this.loadMode = loadMode;
        }

        /**
         * Adds one track per file; titles, descriptions and types are matched by index.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING while tracks are added; RESOURCES only if the loop finishes uncancelled, so
            // a cancelled builder stays RUNNING with the tracks added so far.
            loadMode = LoadMode.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(types, i))));
            }
            if (!cancelled) {
                loadMode = LoadMode.RESOURCES;
            }
            return this;
        }

        private static String at(String[] array, int i) {
            // A null or shorter array gives "" for that track, so only files decides how many
            // tracks there are.
            return array != null && i < array.length ? array[i] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Example: a builder from the context constructor with resourcePath "x" builds a
            // playlist whose id and folder are both "x".
            playlist.playlistId = playlistId != null ? playlistId : resourcePath;
            playlist.title = title;
            playlist.description = description;
            playlist.type = type;
            playlist.flag = flag;
            playlist.origin = origin;
            playlist.resourcePath = resourcePath;
            playlist.folder = folder != null ? folder : resourcePath;
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied, so later setTracks calls on the builder leave built playlists unchanged.
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so no track is pinned to the front of the new
                // order.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * The playlist's JSON file in the app's files dir and the state of reading or writing it.
     */
    public static class PlaylistFileState {
        public enum FileState { READING, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED to stop load between buffers.
         */
        public volatile FileState state;
        public long lastModified;
        JSONObject json;

        public PlaylistFileState() {
        }

        public PlaylistFileState(Playlist playlist) {
            json = toJson(playlist);
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a bad one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = FileState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Checked per 8 KB buffer: a cancel stops reading, and load then returns with json
                // unchanged and no exception.
                while ((n = in.read(buffer)) > 0 && state != FileState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == FileState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // WRITTEN marks a successful load here too.
                state = FileState.WRITTEN;
            } catch (JSONException e) {
                state = FileState.FAILED;
                // A file that is not valid JSON sets FAILED before throwing, as a missing file did
                // above.
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // Writes the whole JSON as UTF-8 bytes with no length prefix or terminator.
            out.write(json.toString().getBytes("UTF-8"));
        }

        private static JSONObject toJson(Playlist playlist) {
            try {
                JSONObject json = new JSONObject();
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("type", playlist.type);
                json.put("flag", playlist.flag);
                // Android's JSONObject.put drops a key whose value is null, so null fields are
                // left out of the file and read back as null.
                json.put("origin", playlist.origin != null ? playlist.origin.name() : null);
                json.put("resourcePath", playlist.resourcePath);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                // Saved as is, -1 included, and restored by optInt.
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                json.put("items", tracks);
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
