/*
 * Holds an ordered track list with its metadata, a current index and shuffle and repeat modes.
 * advance and previous walk the play order through positionOf and trackAt; in SHUFFLE mode that
 * order is a permutation that ensureOrder builds on demand. Builder assembles a playlist from
 * parallel arrays and fetches M3U or PLS files over HTTP to expand them into tracks; cancel can
 * stop a fetch from another thread. PlaylistLoader writes a playlist as JSON to a private file;
 * reading it back takes open and then load.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of tracks with its metadata, its current track and its shuffle and repeat modes.
 */
public class Playlist {

    public enum CreateMode {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the next button, or the end of the playing track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** Track kinds, as in R.array.Audio626371_track_types. */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String type;
    /** The asset folder the asset tracks are in; null or empty for the top of the assets. */
    public String folder;
    /** The class name of the activity that shows this playlist. */
    public String owner;
    /**
     * PlaylistLoader does not save this field, so a loaded playlist always has AUTOMATIC.
     */
    public CreateMode createMode = CreateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The playback state of the current track, kept up to date by AudioService. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by Builder.build and PlaylistLoader.load, and never shrunk, so its size is fixed
     * after creation.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track, and getCurrentItem and getUri then return null. advance and
     * previous treat any index outside the list the same way.
     */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode: track indexes, made by shuffle(). */
    private int[] order;

    Playlist() {
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked. In SHUFFLE mode the play order is not rebuilt, so the next step
        // continues from this track's place in the existing order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null instead of throwing for any index outside the list, including -1.
        return hasItemAt(index) ? items.get(index) : null;
    }

    public boolean hasItemAt(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * True when the index is the current track, the one that play, pause and stop act on.
     */
    public boolean isPlayableAt(int index) {
        return index == currentIndex && hasItemAt(index);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks without a uri are skipped, and a null uri never matches, giving -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        ensureOrder();
        // With no current track the step back starts from position 0 and lands on the last track.
        int position = hasItemAt(currentIndex) ? positionOf(currentIndex) : 0;
        // Adding count before the modulo keeps the result non-negative: with 4 tracks at position
        // 0, (0 + 4 - 1) % 4 = 3. The repeat mode is not consulted.
        currentIndex = trackAt((position + count - 1) % count);
        return true;
    }

    /**
     * Moves to the next track in play order. At the end of a track the repeat mode decides:
     * ONE_TRACK stays, ALL_TRACKS wraps and OFF stops after the last track. The next button always
     * moves on, wrapping after the last track.
     *
     * @return true if there is a track to play
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        // ONE_TRACK replays the same track without moving, but only when a valid current track
        // exists; the next button still moves on.
        if (ended && repeatMode == RepeatMode.ONE_TRACK && hasItemAt(currentIndex)) {
            return true;
        }
        ensureOrder();
        // Using -1 makes a playlist without a current track start at position 0.
        int position = hasItemAt(currentIndex) ? positionOf(currentIndex) : -1;
        // Example: with 3 tracks at position 1, position 2 follows. At position 2, 2 + 1 < 3 fails
        // and the end-of-list rules below apply.
        if (position + 1 < count) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        // OFF ends playback at the end of the last track and leaves currentIndex on that track.
        // ALL_TRACKS and every MANUAL step wrap to position 0.
        if (ended && repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = trackAt(0);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track, if there is one.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (hasItemAt(currentIndex)) {
            // Integer.valueOf makes remove match a value, not a position. With order [3, 0, 2, 1]
            // and current track 2, this gives [3, 0, 1] and then [2, 3, 0, 1].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // The order is a permutation of 0 to size - 1, so every track is played once per pass.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // In SEQUENTIAL mode a track's position and its index are the same.
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // In SHUFFLE mode this needs a built order; advance and previous call ensureOrder before
        // using it.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * A shuffled playlist without a play order for its tracks gets one.
     */
    private void ensureOrder() {
        // A missing order, or one built for a different number of tracks, is rebuilt; a SEQUENTIAL
        // playlist never needs one.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
    }

    public boolean sameTracks(Playlist other) {
        // Requires the same count and the same tracks at the same positions under isSameTrack;
        // metadata and modes are ignored.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, and two playlists without an id count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isSameObject(Object other) {
        // Checks reference identity, unlike isSamePlaylist and sameTracks.
        return this == other;
    }

    /**
     * True if any track of the resource arrays is a playlist file, to be expanded into its entries.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter array; kinds are trimmed, and a blank file does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i].trim()) && !files[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from track arrays. A playlist entry is fetched and its M3U or PLS entries
     * become tracks, so the builder also expands playlists; cancel() stops a running expansion.
     */
    public static class Builder {
        /**
         * In milliseconds, applied both to connecting and to each read.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String description;
        public String author;
        public String image;
        public String type;
        public String folder;
        public String owner;
        public CreateMode createMode = CreateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because another thread can call cancel or poll isStarted and isRunning while
         * addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by expand when a fetch fails; it stops addTracks and makes build return null.
         */
        private boolean failed;
        /**
         * The fetch in progress, shared with cancel so that it can disconnect it; null between
         * fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not kept; withResources takes the one it reads from.
         */
        public Builder(Context context) {
        }

        /**
         * Sets only the id and title; tracks come from addTracks or withResources.
         */
        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder withResources(Context context, int filesRes, int titlesRes,
                                     int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track for each file; the other arrays give its title, description and kind
         * (asset when missing). A playlist file is fetched and its entries are added instead.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                                 String[] types) {
            started = true;
            running = true;
            try {
                // Stops at the first cancel or failed expansion. Tracks added before that point
                // stay in the builder, but build then returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String file = files[i].trim();
                    // Titles and descriptions are used untrimmed and become empty when their array
                    // is shorter; only files and kinds are trimmed.
                    String trackTitle = i < titles.length ? titles[i] : "";
                    String trackDescription = i < descriptions.length ? descriptions[i] : "";
                    String kind = i < types.length ? types[i].trim() : TYPE_ASSET;
                    if (TYPE_PLAYLIST.equals(kind)) {
                        expand(file, trackTitle, trackDescription);
                    } else {
                        // Any kind other than remote, live or playlist, an empty one included,
                        // becomes an asset track.
                        AudioItem.Source source = TYPE_REMOTE.equals(kind) ? AudioItem.Source.REMOTE
                                : TYPE_LIVE.equals(kind) ? AudioItem.Source.LIVE : AudioItem.Source.ASSET;
                        items.add(new AudioItem(source, file, trackTitle, trackDescription));
                    }
                }
            } finally {
                // Cleared even when an exception escapes, so isRunning does not stay true.
                running = false;
            }
            return this;
        }

        /**
         * Fetches an M3U or PLS file and adds its entries. A failed fetch fails the build.
         */
        private void expand(String address, String entryTitle, String entryDescription) {
            List<String> lines = new ArrayList<>();
            URL url;
            try {
                url = new URL(address);
                // Stored in the field before reading, so that cancel on another thread can
                // disconnect it and end a blocked read.
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    // The cancel flag is checked before each line. Lines are trimmed, so blank
                    // lines become empty strings.
                    for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException | RuntimeException e) {
                // A cancel disconnects the connection under the reading thread, which can also
                // surface as a runtime exception from the connection.
                failed = !cancelled;
                return;
            } finally {
                // Runs in every outcome, and clearing the field means a later cancel no longer
                // reaches this connection.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
            // A cancel that ended the read loop early leaves a partial list, which is dropped
            // here.
            if (cancelled) {
                return;
            }
            // Only the very first line decides the format. "[playlist]" in any letter case means
            // PLS; anything else, an empty file included, is read as M3U.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                // PLS: FileN, TitleN and LengthN keys, in the order of N.
                Map<Integer, String[]> entries = new TreeMap<>();
                // A key's position here is the slot of the entry array its value goes into: 0 for
                // file, 1 for title, 2 for length.
                String[] keys = {"file", "title", "length"};
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // The key is the text before the first '=' and must not be empty; the value
                    // keeps any later '=' characters.
                    String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase() : "";
                    for (int k = 0; k < keys.length; k++) {
                        // Example: File2=b.mp3 gives key file2, number 2 and slot 0 of entry 2.
                        // Version=2 yields no number and is ignored.
                        String number = key.startsWith(keys[k]) ? key.substring(keys[k].length()) : "";
                        if (number.matches("\\d+")) {
                            Integer n = Integer.valueOf(number);
                            if (!entries.containsKey(n)) {
                                entries.put(n, new String[3]);
                            }
                            // A repeated key overwrites the earlier value.
                            entries.get(n)[k] = line.substring(equals + 1).trim();
                        }
                    }
                }
                // The TreeMap returns entries in ascending number, whatever their order in the
                // file. An entry with a title or length but no file is skipped.
                for (String[] entry : entries.values()) {
                    if (entry[0] != null) {
                        addEntry(url, entry[0], entry[1], entry[2], entryTitle, entryDescription);
                    }
                }
            } else {
                // M3U: an optional "#EXTINF:length,title" line before each entry.
                String length = null;
                String name = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        // Skips the 8 characters of the "#EXTINF:" prefix.
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        // Example: "#EXTINF:-1 extra,Radio One" gives length -1 and name Radio
                        // One. Without a comma the whole text is the length, and the name is null.
                        length = (comma < 0 ? info : info.substring(0, comma)).trim().split("\\s")[0];
                        name = comma < 0 ? null : info.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Any other non-blank line that does not start with '#' is an entry, and
                        // the info is reset after it, so an #EXTINF line applies only to the entry
                        // that follows it.
                        addEntry(url, line, name, length, entryTitle, entryDescription);
                        length = null;
                        name = null;
                    }
                }
            }
        }

        /**
         * An entry of length -1 is a live stream. Relative entries are taken from the playlist's
         * address; an entry without a title gets the playlist row's.
         */
        private void addEntry(URL base, String entry, String name, String length, String rowTitle,
                              String rowDescription) {
            String uri;
            try {
                uri = new URL(base, entry).toString();
            } catch (IOException e) {
                // An entry that cannot form a URL is skipped without failing the build;
                // MalformedURLException is an IOException.
                return;
            }
            boolean live = false;
            try {
                // Any negative length means live: -1 gives a live track, while 180 or a missing
                // length gives a remote one.
                live = length != null && Double.parseDouble(length) < 0;
            } catch (NumberFormatException e) {
                // An unreadable length is taken as a file of unknown length.
            }
            // The entry's own title wins when it is not empty; the description always comes from
            // the playlist row.
            items.add(new AudioItem(live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE, uri,
                    name != null && !name.isEmpty() ? name : rowTitle, rowDescription));
        }

        /**
         * Returns the playlist, or null if the expansion failed or was cancelled.
         */
        public Playlist build() {
            // Tracks gathered before a failure or cancel are not returned.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.type = type;
            playlist.folder = folder;
            playlist.owner = owner;
            playlist.createMode = createMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist gets its own list holding the same AudioItem objects, so later
            // addTracks calls do not change it. It starts with no current track.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Stops a running expansion; a fetch in progress is disconnected.
         */
        public void cancel() {
            // The flag is set before disconnecting, so the reading thread, which sees the
            // disconnect as an exception, finds it and does not record a failure.
            cancelled = true;
            // Read once into a local because the building thread may clear the field at any
            // moment.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True once tracks have been asked for. */
        public boolean isStarted() {
            // Stays true after addTracks has finished.
            return started;
        }

        /** True while tracks are being added or fetched. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist with its save time to a private file, and reads one back.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            /** Opening the file. */
            STARTED,
            /** Reading or writing the file. */
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a read or write. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The save time, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set only by the saving constructor, and save needs it; open and load do not use it.
         */
        private Playlist playlist;
        /**
         * The JSON read by open, kept for load.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private void moveTo(LoaderState next) {
            // Once another thread sets CANCELLED, no later step overwrites it, so isCancelled
            // stays true to the end of open or save.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads a saved playlist and its timestamp; load() then makes the playlist.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read
         */
        public void open(Context context, String filename) throws IOException {
            moveTo(LoaderState.STARTED);
            try {
                // A missing file throws FileNotFoundException, which the IOException clause marks
                // FAILED before rethrowing.
                InputStream in = context.openFileInput(filename);
                moveTo(LoaderState.RUNNING);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The cancel flag is checked before each 8 KB read, and the whole file is held
                    // in memory before parsing.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // Returns normally, with state CANCELLED and no new JSON, so callers must
                    // check isCancelled before calling load.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails the open: the JSONException is rethrown wrapped
                // in an IOException.
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Makes the playlist that open() read.
         */
        public Playlist load(Context context) throws IOException {
            try {
                // Needs an open that completed, because it reads the json field open filled.
                Playlist result = new Playlist();
                result.id = text(json, "id");
                result.title = text(json, "title");
                result.description = text(json, "description");
                result.author = text(json, "author");
                result.image = text(json, "image");
                result.type = text(json, "type");
                result.folder = text(json, "folder");
                result.owner = text(json, "owner");
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")),
                            text(track, "uri"), text(track, "title"), text(track, "description"));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    result.items.add(item);
                }
                // Restored as saved, without checking it against the number of tracks read.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        private static String text(JSONObject object, String key) {
            // A missing key and a JSON null both give null. This matches save, since org.json's
            // put with a null value leaves the key out.
            return object.isNull(key) ? null : object.optString(key);
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.STARTED);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The timestamp field is updated even if the write later fails.
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("image", playlist.image)
                        .put("type", playlist.type).put("folder", playlist.folder)
                        .put("owner", playlist.owner).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // The whole text is built in memory before the file is opened, so a cancel can
                // stop the save before anything is written.
                byte[] data = saved.toString().getBytes("UTF-8");
                if (isCancelled()) {
                    // InterruptedIOException is an IOException, so the clause below runs too, but
                    // moveTo leaves the state at CANCELLED.
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                moveTo(LoaderState.RUNNING);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it readable only
                // by this app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isStarted() {
            // True only while the file is being opened; it turns false once reading or writing
            // begins.
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
