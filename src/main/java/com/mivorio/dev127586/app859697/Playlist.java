/*
 * Holds an ordered list of AudioItems with the playlist's metadata and a current index, which
 * previous and next move according to the shuffle and repeat modes. PlaylistBuilder turns resource
 * arrays into a list and can replace playlist entries by tracks that fetchTracks downloads and
 * parseTracks reads as .pls text. PlaylistLoader writes a playlist to a private JSON file and
 * reads it back. Both nested classes keep a state that their worker advances and another thread
 * may set to CANCELLED. build and buildPlaylist then return null when the work failed.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's track list with its current index and play modes. Screens build it from their four
 * string arrays (files, titles, descriptions, types); a list with a playlist entry is expanded,
 * saved and loaded by the screen's PlaylistManager through PlaylistBuilder and PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /** Why the list moves on: the user asked, or the current track played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** The key, e.g. "Radio243949/radio_playlist_0"; kept through expanding, saving and loading. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String url;
    public String copyright;
    /** The asset folder of the screen (the part of the id before "/"), e.g. "Radio243949". */
    public String folder;
    public String pathPrefix;
    public String pathSuffix;
    public String extension;
    public String ownerClassName;
    public ExpandMode mode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copied from the AudioService by the screens; never null. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * A private copy is taken in the constructor, so later changes to the caller's list do not
     * reach the playlist; nothing in this class adds or removes items.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, so readers go through
     * getItem or isValidIndex.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
    }

    /**
     * True when one of the screen's entries is a playlist, so the list must be expanded by the
     * PlaylistManager.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Stops at the shorter array, so a type without a matching file entry is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Hook the screens call before comparing playlists; playlists are always loaded. */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for a bad index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item matching item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.matches, not equals, and with duplicates the first hit wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so indexOfUri(null) always returns -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri at index, or null for a bad index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same playlist by id (an expanded or loaded copy is the same playlist). */
    public boolean isSamePlaylist(Playlist other) {
        // False when either id is null, so two playlists without ids are never the same, even when
        // they are one object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** Steps back one track, from the first to the last. False for an empty list. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From index 0 or from no current track (-1) it wraps to the last item; e.g. with 3 items,
        // 0 goes to 2 and 2 goes to 1.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. False when there is nothing more to
     * play: an empty list, or the end of the list after a completed track without ALL_TRACKS.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // After a completed track, ONE_TRACK keeps the index unchanged and returns true so the
        // same track plays again; a MANUAL advance ignores ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle has no end, so for a non-empty list next never returns false in SHUFFLE even
        // with repeat OFF.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
            return true;
        }
        // From no current track (-1) the next index is 0.
        int nextIndex = currentIndex + 1;
        if (nextIndex >= count) {
            // Past the end, a completed track stops the list unless ALL_TRACKS, while a manual
            // next wraps to 0. E.g. with 3 items at index 2, COMPLETED with OFF returns false and
            // leaves the index at 2, and MANUAL moves it to 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            nextIndex = 0;
        }
        currentIndex = nextIndex;
        return true;
    }

    /** A random index other than the current one (the only one in a list of one). */
    private int randomOtherIndex() {
        int count = items.size();
        if (!isValidIndex(currentIndex)) {
            // With no valid current index, any item may be picked.
            return random.nextInt(count);
        }
        if (count == 1) {
            return 0;
        }
        // Draws from count - 1 slots and shifts those at or past the current index up by one, so
        // every other index is equally likely; e.g. count 4, current 1: draws 0, 1, 2 become 0, 2,
        // 3.
        int index = random.nextInt(count - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * Builds a Playlist. Screens fill it from their resource arrays; the PlaylistManagers create it
     * with the id and title of the screen's template and expand the entries on their worker
     * thread, where cancel() stops the expansion between fetches.
     */
    public static class PlaylistBuilder {
        /** The playlist key, e.g. "Radio243949/radio_playlist_0": the id; before "/" the folder. */
        public String name;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String url;
        public String copyright;
        public String pathPrefix;
        public String pathSuffix;
        public String extension;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the worker. cancel and moveTo are
         * synchronized, so a cancel is never overwritten by a later move.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** The screens' form; the tracks come from fromResources. */
        public PlaylistBuilder(Context context) {
        }

        /** The managers' form; the tracks come from expandTracks. */
        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds the screen's tracks from its four arrays as they are, without expanding. */
        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId,
                                             int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            // The titles, descriptions and types arrays are indexed by the files array, so each
            // must be at least as long as it.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each playlist entry by the tracks it lists, fetched over HTTP.
         * Blocks, so it runs on a worker thread. A failed fetch makes build() return null; cancel()
         * stops it before the next fetch.
         */
        public PlaylistBuilder expandTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // If cancel() already happened, moveTo refuses and the builder returns with no tracks
            // added; build() then returns null.
            if (!moveTo(PlaylistLoader.LoadState.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                TrackType type = TrackType.parse(types[i]);
                // Ordinary entries are copied as they are and need no network, so cancellation is
                // checked only before each fetch.
                if (type != TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                if (isCancelled()) {
                    return this;
                }
                try {
                    // The tracks of one .pls file take that entry's place in order; e.g. entries
                    // [a, pls, b] where pls lists x and y give a, x, y, b.
                    items.addAll(fetchTracks(files[i], titles[i], descriptions[i]));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The tracks gathered so far stay in the builder, but ERROR makes build()
                    // return null. If a cancel came first, moveTo leaves CANCELLED in place.
                    moveTo(PlaylistLoader.LoadState.ERROR);
                    return this;
                }
            }
            // After a cancel during the last fetch this move is refused, so the builder still
            // reports CANCELLED.
            moveTo(PlaylistLoader.LoadState.FINISHED);
            return this;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and FINISHED all build. The screens' path through fromResources
            // never changes the state, so it always yields a playlist.
            if (state == PlaylistLoader.LoadState.ERROR || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            // The Playlist constructor copies the item list, so later changes to the builder do
            // not reach the built playlist.
            Playlist playlist = new Playlist(items);
            playlist.id = name;
            // An id without a '/' gives a null folder, and only the first '/' splits, so "a/b/c"
            // gives "a".
            playlist.folder = name != null && name.contains("/") ? name.substring(0, name.indexOf('/')) : null;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.url = url;
            playlist.copyright = copyright;
            playlist.pathPrefix = pathPrefix;
            playlist.pathSuffix = pathSuffix;
            playlist.extension = extension;
            playlist.ownerClassName = ownerClassName;
            playlist.mode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /** Moves to newState unless cancelled, which is final. */
        private synchronized boolean moveTo(PlaylistLoader.LoadState newState) {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /** Fetches a .pls playlist and returns the tracks it lists. */
    static List<AudioItem> fetchTracks(String url, String title, String description) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 15 seconds, so a stalled server fails the fetch with an IOException
        // instead of blocking the worker indefinitely.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 is a failure, and that ends the whole expansion with
            // ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return parseTracks(readText(connection.getInputStream()), title, description);
        } finally {
            // disconnect runs on every path, after the body has been read and parsed.
            connection.disconnect();
        }
    }

    /**
     * The tracks a .pls playlist text lists ("[playlist]" with FileN= and TitleN= lines). A track
     * without its own title takes the entry's title; each takes the entry's description.
     */
    static List<AudioItem> parseTracks(String text, String title, String description) {
        List<AudioItem> tracks = new ArrayList<>();
        Map<Integer, String> files = new TreeMap<>();
        Map<Integer, String> titles = new TreeMap<>();
        // Lines split on LF or CRLF. The "[playlist]" header, blank lines and other keys such as
        // NumberOfEntries do not match the key pattern and are ignored.
        for (String line : text.trim().split("\\r?\\n")) {
            int equals = line.indexOf('=');
            // Keys are trimmed and lower-cased, so "File1", "FILE1" and " file1 " are the same
            // key. A line whose '=' is first or missing gets an empty key.
            String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
            if (key.matches("(file|title)\\d+")) {
                // The number is the key's digits, so "file01" and "file1" both land on 1 and the
                // later line wins.
                Integer number = Integer.valueOf(key.replaceAll("\\D", ""));
                (key.startsWith("file") ? files : titles).put(number, line.substring(equals + 1).trim());
            }
        }
        // TreeMap orders tracks by number, not by their place in the text; e.g. File10 written
        // before File2 still gives track 2 first. A TitleN with no FileN is dropped.
        for (Map.Entry<Integer, String> file : files.entrySet()) {
            String trackTitle = titles.containsKey(file.getKey()) ? titles.get(file.getKey()) : title;
            tracks.add(new AudioItem(file.getValue(), trackTitle, description, TrackType.ofUrl(file.getValue())));
        }
        return tracks;
    }

    /**
     * Reads the stream to its end, decodes it as UTF-8 and closes it on every path, even when a
     * read fails.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, or loads one back; used by the
     * PlaylistManagers on their worker thread. Setting state to CANCELLED stops it.
     */
    public static class PlaylistLoader {

        public enum LoadState {PENDING, RUNNING, FINISHED, ERROR, CANCELLED}

        /**
         * Volatile so a CANCELLED written by another thread is seen. load checks it at its start
         * and end, and save at its start.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** After load: when the loaded playlist's file was saved (its age counts from here). */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set by load and read by buildPlaylist, so buildPlaylist needs a successful load on the
         * same loader first.
         */
        private JSONObject json;

        /** A loader: load, then buildPlaylist. */
        public PlaylistLoader() {
        }

        /** A saver of playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a saved playlist leaves the loader failed.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                // openFileInput reads from the app's private files dir, where save writes with
                // MODE_PRIVATE; readText closes the stream.
                json = new JSONObject(readText(context.openFileInput(filename)));
                // The file's modification time is taken as the save time, since save rewrites the
                // whole file.
                timestamp = context.getFileStreamPath(filename).lastModified();
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.ERROR;
                return;
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
            // A cancel that arrived during the read is kept instead of being replaced by FINISHED.
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist buildPlaylist(Context context) {
            // Without a successful read, or after a JSON error, there is nothing to build.
            if (json == null || hasFailed()) {
                return null;
            }
            try {
                // Content that parsed as JSON but lacks a required key, such as items or
                // shuffleMode, fails here and marks the loader as failed.
                return fromJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.ERROR;
                return null;
            }
        }

        /** Writes the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                // A cancelled load returns quietly, but a cancelled save throws, so callers can
                // tell a skipped save from a written one.
                throw new IOException("Saving " + filename + " was cancelled");
            }
            state = LoadState.RUNNING;
            try {
                // The JSON is built before the file is opened, so a JSON error leaves the old file
                // untouched; openFileOutput then truncates the file and rewrites it.
                byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoadState.ERROR;
                // JSON errors are wrapped so callers only have IOException to handle.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
            state = LoadState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.ERROR;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("url", playlist.url);
            json.put("copyright", playlist.copyright);
            json.put("folder", playlist.folder);
            json.put("pathPrefix", playlist.pathPrefix);
            json.put("pathSuffix", playlist.pathSuffix);
            json.put("extension", playlist.extension);
            json.put("ownerClassName", playlist.ownerClassName);
            // A null mode leaves the key out, and fromJson maps its absence back to null.
            json.put("mode", playlist.mode != null ? playlist.mode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The current index is saved too, so a loaded playlist resumes at the same track, or
            // at -1 when none was current.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // The type is stored by enum name and read back with valueOf, so renaming a
                // TrackType constant makes older files unreadable.
                track.put("type", item.type.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                        text(track, "description"), TrackType.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.url = text(json, "url");
            playlist.copyright = text(json, "copyright");
            playlist.folder = text(json, "folder");
            playlist.pathPrefix = text(json, "pathPrefix");
            playlist.pathSuffix = text(json, "pathSuffix");
            playlist.extension = text(json, "extension");
            playlist.ownerClassName = text(json, "ownerClassName");
            playlist.mode = json.isNull("mode") ? null : ExpandMode.valueOf(json.getString("mode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /** The string under key, or null when it is absent (JSONObject drops null values). */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
