/*
 * Keeps a screen's tracks and a current index into items, and moves that index with previous and
 * advance, which both go through step. In SHUFFLE mode step walks shuffledItems, a permutation of
 * item indices, instead of the item order, and the repeat mode decides whether the ends wrap and
 * whether a completed track replays. PlaylistBuilder assembles a playlist from parallel string
 * arrays and shuffles it once on build; PlaylistFile saves and restores a playlist as JSON through
 * toJson and fromJson, and the constructor taking a PlaylistFile takes over what a read produced.
 * The static changed flag is shared by every playlist.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The tracks of a screen, with the current track and the shuffle and repeat modes that decide
 * which track comes next.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    /**
     * Set when a playlist's order or modes change; cleared by resetChangeFlags().
     */
    private static volatile boolean changed;

    public String id;
    public String title;
    public String folder;
    public String basePath;
    public String author;
    public String description;
    public String artwork;
    public String ownerClass;
    public PlaylistSource source;
    public PlaylistBuilder.SourceType sourceType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Play order for SHUFFLE mode: each entry is an item index, and its position in this list is
     * its place in the order.
     */
    public ArrayList<Integer> shuffledItems = new ArrayList<>();
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Indexes items, not shuffledItems; -1 means there is no current track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that file read.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        // Needs a file whose read succeeded, since file.playlist is otherwise null and the next
        // line throws NullPointerException.
        Playlist read = file.playlist;
        id = read.id;
        title = read.title;
        folder = read.folder;
        basePath = read.basePath;
        author = read.author;
        description = read.description;
        artwork = read.artwork;
        ownerClass = read.ownerClass;
        source = read.source;
        sourceType = read.sourceType;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        // The items and shuffledItems lists are taken over by reference, so this playlist and the
        // one the file read share them.
        items = read.items;
        shuffledItems = read.shuffledItems;
        // Copied without a range check; fromJson already passed it through setCurrentIndex.
        currentIndex = read.currentIndex;
    }

    /**
     * The app ships R.bool.saved_playlist true: the playlist is loaded from its saved file and
     * expanded from the resource arrays by the playlist manager. False builds it on the screen.
     */
    public static boolean isSavedPlaylist(Context context) {
        // Reads a boolean resource, so the choice is fixed per build of the app.
        return context.getResources().getBoolean(R.bool.saved_playlist);
    }

    public static void resetChangeFlags() {
        changed = false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps index -1 from ever counting as the current track.
        return (currentIndex != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean matches(Playlist other) {
        // Matches by id alone; two playlists with null ids also match.
        return (other != null) && (id != null ? id.equals(other.id) : other.id == null);
    }

    /**
     * Makes a new random order of all item indices, followed in SHUFFLE mode.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses Collections.shuffle with its default source of randomness, so each call gives a
        // fresh order.
        Collections.shuffle(order);
        shuffledItems = order;
        changed = true;
    }

    /**
     * Moves to the track before the current one in play order. Returns false, leaving the index
     * unchanged, at the start of the list unless all tracks repeat.
     */
    public boolean previous() {
        return step(-1, AdvanceReason.MANUAL);
    }

    /**
     * Moves to the track after the current one in play order. A completed track repeats itself in
     * ONE_TRACK mode. Returns false, leaving the index unchanged, at the end of the list unless
     * all tracks repeat.
     */
    public boolean advance(AdvanceReason reason) {
        return step(1, reason);
    }

    private boolean step(int direction, AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // A completed track in ONE_TRACK mode returns true with the index unchanged, so the same
        // track plays again; a manual step still moves on.
        if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // Rebuilds the order when there is none or its count differs from the item count, e.g.
        // after tracks were added.
        if (shuffled && (shuffledItems == null || shuffledItems.size() != size)) {
            shuffle();
        }
        int position;
        if (!isValidIndex(currentIndex)) {
            // With no current track both directions start at the first track in play order.
            position = 0;
        } else {
            // Shuffled example: order [2,0,3,1] and currentIndex 3 give play position 2, and
            // advancing makes it 3.
            position = (shuffled ? shuffledItems.indexOf(currentIndex) : currentIndex) + direction;
            if ((position < 0) || (position >= size)) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // Wraps in ALL_TRACKS mode: with 4 items, advancing from position 3 gives (4+4)%4
                // = 0, and stepping back from 0 gives (-1+4)%4 = 3.
                position = (position + size) % size;
            }
        }
        // Turns the play position back into an item index; in the example above position 3 maps to
        // item 1.
        currentIndex = shuffled ? shuffledItems.get(position) : position;
        return true;
    }

    /**
     * Enums are stored by name and null fields as JSON null, so fromJson can turn both back into
     * the same values.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", nullable(id));
        json.put("title", nullable(title));
        json.put("folder", nullable(folder));
        json.put("basePath", nullable(basePath));
        json.put("author", nullable(author));
        json.put("description", nullable(description));
        json.put("artwork", nullable(artwork));
        json.put("ownerClass", nullable(ownerClass));
        json.put("source", nullable(source));
        json.put("sourceType", nullable(sourceType));
        json.put("shuffleMode", nullable(shuffleMode));
        json.put("repeatMode", nullable(repeatMode));
        // Saved as is, so -1 round-trips to no current track.
        json.put("currentIndex", currentIndex);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("title", nullable(item.title));
            jsonItem.put("url", nullable(item.url));
            jsonItem.put("description", nullable(item.description));
            jsonItem.put("album", nullable(item.album));
            jsonItem.put("artist", nullable(item.artist));
            jsonItem.put("year", nullable(item.year));
            jsonItem.put("playerType", nullable(item.playerType));
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        JSONArray jsonOrder = new JSONArray();
        // A null order is saved as an empty array, which step later rebuilds because its size no
        // longer matches.
        if (shuffledItems != null) {
            for (Integer index : shuffledItems) {
                jsonOrder.put(index.intValue());
            }
        }
        json.put("shuffledItems", jsonOrder);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = string(json, "id");
        playlist.title = string(json, "title");
        playlist.folder = string(json, "folder");
        playlist.basePath = string(json, "basePath");
        playlist.author = string(json, "author");
        playlist.description = string(json, "description");
        playlist.artwork = string(json, "artwork");
        playlist.ownerClass = string(json, "ownerClass");
        String name = string(json, "source");
        // valueOf throws IllegalArgumentException for an unknown name; PlaylistFile.read catches
        // it and marks the file FAILED.
        playlist.source = name != null ? PlaylistSource.valueOf(name) : null;
        name = string(json, "sourceType");
        playlist.sourceType = name != null ? PlaylistBuilder.SourceType.valueOf(name) : null;
        name = string(json, "shuffleMode");
        playlist.shuffleMode = name != null ? ShuffleMode.valueOf(name) : null;
        name = string(json, "repeatMode");
        playlist.repeatMode = name != null ? RepeatMode.valueOf(name) : null;
        // A missing "items" or "shuffledItems" array throws JSONException, which read also turns
        // into FAILED.
        JSONArray jsonItems = json.getJSONArray("items");
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            name = string(jsonItem, "playerType");
            AudioItem item = new AudioItem(string(jsonItem, "title"), string(jsonItem, "url"),
                    string(jsonItem, "description"), name != null ? PlayerType.valueOf(name) : null);
            item.album = string(jsonItem, "album");
            item.artist = string(jsonItem, "artist");
            item.year = string(jsonItem, "year");
            playlist.items.add(item);
        }
        JSONArray jsonOrder = json.getJSONArray("shuffledItems");
        for (int i = 0; i < jsonOrder.length(); i++) {
            playlist.shuffledItems.add(jsonOrder.getInt(i));
        }
        // Set after the items are added so the saved index is checked against the restored list;
        // an index out of range becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    private static Object nullable(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    private static String string(JSONObject json, String name) throws JSONException {
        // isNull is true for a missing key as well as for JSON null, so both come back as Java
        // null.
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Makes a playlist from the track arrays of the resources.
     */
    public static class PlaylistBuilder {

        public enum SourceType {
            RESOURCES
        }

        public enum State {
            PENDING,
            RUNNING,
            COMPLETE,
            CANCELLED
        }

        public String id;
        public String title;
        public PlaylistSource source;
        public SourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String basePath;
        public String author;
        public String description;
        public String artwork;
        /**
         * Volatile so a cancel() made on another thread is seen by the loop in addTracks and by
         * build.
         */
        public volatile State state = State.PENDING;

        /**
         * Private and copied in build, so adding tracks later does not change a playlist already
         * built.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each file, with the title, description and type ("audio" or
         * "stream") at the same position. Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a builder cancelled before this call stays
            // CANCELLED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The arrays are parallel: titles, descriptions and types need at least files.length
            // entries, and a type such as "audio" becomes AUDIO by upper-casing, while an unknown
            // type throws IllegalArgumentException.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i],
                        PlayerType.valueOf(types[i].toUpperCase(Locale.US))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.source = source;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.basePath = basePath;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.items = new ArrayList<>(items);
            // Gives every built playlist an order that matches its item count, and sets the
            // changed flag.
            playlist.shuffle();
            // A cancelled builder keeps CANCELLED but still returns whatever it built.
            if (!isCancelled()) {
                state = State.COMPLETE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON text (UTF-8) with the time it was written.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING,
            READING,
            WRITING,
            COMPLETE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, set by write and restored by read.
         */
        public long timestamp;

        /**
         * Null until given to the constructor or filled by a successful read.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's private files. A file that is not a saved playlist leaves
         * the state FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            // A file cancelled beforehand stays CANCELLED, but the read itself still runs.
            if (state != State.CANCELLED) {
                state = State.READING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Opens the file in the app's private files directory; an IOException from opening or
            // reading propagates and leaves the state READING.
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // The whole file is gathered first and then decoded as UTF-8, matching the bytes
                // write produces.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                if (state != State.CANCELLED) {
                    state = State.COMPLETE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A parse failure leaves playlist at its previous value, null for a new file,
                // though timestamp may already have been set.
                state = State.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // Stamped before serializing, so the saved timestamp equals the object's own.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // Needs a playlist, either from the constructor or from an earlier read.
                json.put("playlist", playlist.toJson());
                // Writes the raw UTF-8 text with no length prefix and does not close the stream;
                // the caller owns it.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers of write deal with IOException alone.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
