/*
 * Models a playlist and the two ways of obtaining one. PlaylistExpander builds items from parallel
 * resource arrays, and its build turns its fields into a Playlist. PlaylistFileStore writes a
 * Playlist as JSON, and its load reads the JSON back into the store's playlist field, which the
 * public constructor copies. Navigation keeps a cursor in currentIndex, which starts at -1 and is
 * moved by next and previous according to repeatMode; playingIndex is a separate field that this
 * class never moves. Both helpers expose a volatile state that another thread can set to CANCELLED
 * to end a long loop.
 */
package com.solnorex.onepieceringtone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of audio items with a current index and repeat, shuffle and sort modes. Asset items
 * live in the asset folder named by folder.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL
    }

    public enum SortMode {
        MANUAL
    }

    /**
     * MANUAL is a step asked for by the user, AUTO the step at the end of a track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTO
    }

    public String id;
    public String title;
    public String name;
    public String description;
    public String image;
    public int options;
    public String mediaType;
    /**
     * The asset folder of the items; build sets it from PlaylistExpander.path.
     */
    public String folder;
    public String source;
    public long timestamp;
    /**
     * May be null; size() then reports 0 and every index is invalid.
     */
    public List<AudioItem> items;
    public SortMode sortMode = SortMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The index the player is on, or -1. */
    public int playingIndex = -1;
    /**
     * The navigation cursor. It is -1 before the first next or previous, and setCurrentIndex may
     * put any value here.
     */
    private int currentIndex = -1;

    /**
     * Used by the store's load and the expander's build, which fill the fields directly.
     */
    Playlist() {
    }

    /**
     * A playlist as read by the store's last load.
     */
    public Playlist(PlaylistFileStore store, Context context) {
        // Fields are copied one by one, and items is the same list object, so changes to the list
        // show in both playlists. The cursor and playingIndex are not copied, so both start at -1.
        Playlist p = store.playlist;
        id = p.id;
        title = p.title;
        name = p.name;
        description = p.description;
        image = p.image;
        options = p.options;
        mediaType = p.mediaType;
        folder = p.folder;
        source = p.source;
        timestamp = p.timestamp;
        items = p.items;
        sortMode = p.sortMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
    }

    /**
     * Nothing to set up: playlists share no state.
     */
    public static void ensureInitialized() {
    }

    /**
     * Whether the app builds its playlist through the playlist manager (load, else expand and
     * save). The app ships this as the boolean resource playlist_expandable.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // Example: with three items, 0 to 2 are valid and -1 and 3 are not.
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check. A value at or past size() makes getCurrentItem return null, and
        // next then treats it as past the end.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The explicit check keeps -1, the no-selection value, from ever matching.
        return index >= 0 && index == currentIndex;
    }

    /**
     * The same list, though perhaps loaded or expanded again: the same id.
     */
    public boolean isSame(Playlist other) {
        // Two playlists that both have a null id count as the same, because EqualsHelper treats
        // two nulls as equal.
        return other != null && (other == this || EqualsHelper.equal(id, other.id));
    }

    /**
     * Moves to the next item and tells whether there is one to play. At the end of a track
     * (AUTO) ONE_TRACK stays on the item. Past the last item only ALL_TRACKS wraps to the first;
     * otherwise the index stays and false is returned.
     */
    public boolean next(AdvanceType advanceType) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // Only AUTO repeats the track; under ONE_TRACK a MANUAL step still moves on. The index
        // must be valid, so from -1 playback starts at item 0.
        if (advanceType == AdvanceType.AUTO && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with three items: from index 2, next returns false and stays at 2 under OFF or
        // ONE_TRACK, and goes to 0 under ALL_TRACKS. From -1 it always goes to 0.
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous item. Before the first item only ALL_TRACKS wraps to the last;
     * otherwise the index stays and false is returned.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        // From -1, previous starts at the first item, not the last. Example with three items: from
        // index 0 under ALL_TRACKS it goes to 2.
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
     * was saved.
     */
    public static class PlaylistFileStore {

        public enum State {
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set by load and left unchanged by write. Another thread may set CANCELLED to make a
         * running load return early.
         */
        public volatile State state;
        /**
         * load takes it from the file, and write sets it to the current time.
         */
        public long savedTimeMillis;
        /**
         * Filled by the constructor or by a successful load, and read by write and by
         * Playlist(PlaylistFileStore, Context).
         */
        Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when its
         * content is not a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // This overwrites a CANCELLED set before the call, so only a cancel that arrives
            // during the read loop takes effect.
            state = State.LOADING;
            String text;
            FileInputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancellation is checked after each read, so a cancelled load returns without
                    // an exception, with state CANCELLED and the playlist unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, which matches the bytes that write produces.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // String fields are optional and become null when absent. options, timestamp, the
            // three modes, each item's type and savedTime are required: a missing key throws
            // JSONException and an unknown enum name throws IllegalArgumentException, and both
            // become an IOException with state FAILED.
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                p.id = getString(json, "id");
                p.title = getString(json, "title");
                p.name = getString(json, "name");
                p.description = getString(json, "description");
                p.image = getString(json, "image");
                p.options = json.getInt("options");
                p.mediaType = getString(json, "mediaType");
                p.folder = getString(json, "folder");
                p.source = getString(json, "source");
                p.timestamp = json.getLong("timestamp");
                p.sortMode = SortMode.valueOf(json.getString("sortMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A missing items array leaves items null, not empty.
                JSONArray array = json.optJSONArray("items");
                if (array != null) {
                    p.items = new ArrayList<AudioItem>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        p.items.add(new AudioItem(getString(item, "title"),
                                getString(item, "description"),
                                getString(item, "uri"),
                                AudioItem.Type.valueOf(item.getString("type")),
                                getString(item, "episode"),
                                getString(item, "season"),
                                getString(item, "year")));
                    }
                }
                savedTimeMillis = json.getLong("savedTime");
                // The playlist is replaced only after the whole object has parsed, so a failed
                // load keeps the previous one.
                playlist = p;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException x) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + fileName, x);
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // The stamp is taken before serialising, so savedTimeMillis changes even when the
            // write fails.
            savedTimeMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedTime", savedTimeMillis);
                // org.json drops a key whose value is null, so null strings are left out, and
                // load's getString reads them back as null.
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("name", p.name);
                json.put("description", p.description);
                json.put("image", p.image);
                json.put("options", p.options);
                json.put("mediaType", p.mediaType);
                json.put("folder", p.folder);
                json.put("source", p.source);
                json.put("timestamp", p.timestamp);
                // Modes and item types are stored by enum name and parsed back with valueOf, so
                // renaming a constant makes older files fail to load.
                json.put("sortMode", p.sortMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                // A null items list writes no items key, which load reads back as null items.
                if (p.items != null) {
                    JSONArray array = new JSONArray();
                    for (AudioItem item : p.items) {
                        JSONObject o = new JSONObject();
                        o.put("title", item.title);
                        o.put("description", item.description);
                        o.put("uri", item.uri);
                        o.put("type", item.type.name());
                        o.put("episode", item.episode);
                        o.put("season", item.season);
                        o.put("year", item.year);
                        array.put(o);
                    }
                    json.put("items", array);
                }
                // Only the JSON bytes are written, with no length prefix or terminator. load reads
                // to the end of the file, so the file must contain nothing but this output.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException x) {
                throw new IOException(x);
            }
        }

        private static String getString(JSONObject json, String key) throws JSONException {
            // An absent key gives null instead of the JSONException that getString would throw.
            return json.has(key) ? json.getString(key) : null;
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays of file names, titles,
     * descriptions and track types. The files live in the asset folder path.
     */
    public static class PlaylistExpander {

        /**
         * expand moves the state from PENDING to RUNNING, and then to FINISHED unless cancel was
         * called during the run.
         */
        public enum State {
            PENDING,
            RUNNING,
            STARTED,
            FINISHED,
            CANCELLED
        }

        /**
         * The asset folder; build copies it into Playlist.folder.
         */
        public String path;
        public String id;
        public String mediaType;
        public String title;
        public String description;
        public String image;
        public int options;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;
        public volatile State state = State.PENDING;

        /**
         * Leaves id and mediaType null, for the caller to set through the public fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String mediaType) {
            this.id = id;
            this.mediaType = mediaType;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Copies the fields into a new Playlist that shares the items list. name and source stay
         * null, and the cursor starts at -1.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.mediaType = mediaType;
            p.title = title;
            p.description = description;
            p.image = image;
            p.options = options;
            p.folder = path;
            p.timestamp = timestamp;
            p.items = items;
            p.sortMode = sortMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        /**
         * Index i of each array describes the same track. If any array is missing or the lengths
         * differ, there are no items and getPlaylist gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Earlier items are dropped first, so a cancelled or rejected run never leaves stale
            // items for getPlaylist.
            items = null;
            // Setting RUNNING here also clears a CANCELLED set before the call, so only a cancel
            // during the loop takes effect.
            state = State.RUNNING;
            if (files != null
                    && titles != null
                    && descriptions != null
                    && types != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == types.length) {
                List<AudioItem> built = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel during the loop returns with items still null and state CANCELLED,
                    // so getPlaylist gives null.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.file = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItem.Type constant, and expand does not catch it.
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    built.add(itemBuilder.build());
                }
                // Items are published only after every entry has been built.
                items = built;
            }
            // The timestamp is set even when the arrays were rejected. The state still becomes
            // FINISHED in that case, but with items null.
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled or when there are no items.
         */
        public Playlist getPlaylist() {
            // Each call builds a new Playlist object, though all of them share one items list.
            return state == State.FINISHED && items != null ? build() : null;
        }
    }
}
