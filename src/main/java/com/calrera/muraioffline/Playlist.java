/*
 * Holds one screen's tracks as AudioItems, a current item index, and the navigation that the
 * repeat and shuffle modes give next() and previous(), plus 25 text metadata fields handled as one
 * array. PlaylistExpander fills the track list from resource arrays, reading M3U entries from the
 * web, a file path or the assets, and build() copies that list into a Playlist. PlaylistLoader
 * writes a Playlist as JSON to app-private storage and rebuilds it with fromJson. Asset M3Us need
 * the static appContext to be set first, and build and open share the Playlist.class lock.
 */
package com.calrera.muraioffline;

import android.content.Context;
import android.content.res.Resources;

import com.calrera.muraioffline.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play modes and the playlist metadata.
 * Built by PlaylistExpander, saved and read back by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Keys of the metadata fields in the saved file, in the order of info() and setInfo(). */
    private static final String[] INFO_KEYS = { "description", "created", "author", "modified", "style", "layout",
            "behaviour", "options", "language", "category", "coverArt", "creator", "serialNumber", "comment",
            "basePath", "mediaType", "locale", "extra", "location", "image", "version", "updated", "metadata",
            "settings", "extras" };

    /** Set by the screens, so that the manager's worker thread can read M3U files from the assets. */
    private static volatile Context appContext;

    /**
     * id is the only field matches() compares; folder is only carried through the JSON file.
     */
    public String id, name, folder;
    /** The screen the playlist belongs to (set by the screen's expander). */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source;
    public String description, created, author, modified, style, layout, behaviour, options, language, category,
            coverArt, creator, serialNumber, comment, basePath, mediaType, locale, extra, location, image, version,
            updated, metadata, settings, extras;

    private final List<AudioItem> items;
    /**
     * An index into items, not a play position; -1 means none. setCurrentIndex does no range
     * check, so a bad value makes getCurrentItem return null.
     */
    private int currentIndex = -1;
    /** Play order under SHUFFLE (positions → item indexes), made when first needed. */
    private int[] order;

    /**
     * Keeps the given list as is; build() and fromJson() each pass a list of their own.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    private String[] info() {
        return new String[] { description, created, author, modified, style, layout, behaviour, options, language,
                category, coverArt, creator, serialNumber, comment, basePath, mediaType, locale, extra, location,
                image, version, updated, metadata, settings, extras };
    }

    private void setInfo(String[] v) {
        description = v[0]; created = v[1]; author = v[2]; modified = v[3]; style = v[4]; layout = v[5];
        behaviour = v[6]; options = v[7]; language = v[8]; category = v[9]; coverArt = v[10]; creator = v[11];
        serialNumber = v[12]; comment = v[13]; basePath = v[14]; mediaType = v[15]; locale = v[16]; extra = v[17];
        location = v[18]; image = v[19]; version = v[20]; updated = v[21]; metadata = v[22]; settings = v[23];
        extras = v[24];
    }

    /** Purpose not visible in the tree; does the least its names ask: see lists built on other threads. */
    public static void sync() {
        // Takes and releases the lock that build() and PlaylistLoader.open() hold while creating a
        // Playlist, so a call waits until one running there has finished.
        synchronized (Playlist.class) {
        }
    }

    public static boolean isExpandable(Context ctx, int trackTypesRes, int filesRes) {
        // Side effect: keeps the application context, so later asset M3Us can be opened.
        appContext = ctx.getApplicationContext();
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        int files = res.getStringArray(filesRes).length;
        // Only indexes present in both arrays count: with two types and one file, only the first
        // type is looked at.
        for (int i = 0; i < types.length && i < files; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        // -1 is excluded, so "no current track" never counts as current.
        return i != -1 && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Position of this very item object. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // The uri != null test ends the loop at once, so a null uri gives -1; otherwise the first
        // matching item wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical playlist (same id). */
    public boolean matches(Playlist other) {
        // Only ids are compared: two playlists with null ids match, and tracks and current index
        // are ignored.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** This very playlist, or one with the same id, tracks, play order and current track. */
    public boolean isEqualTo(Object other) {
        // This is not an equals() override, so hash-based collections do not use it.
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) other;
        return matches(p) && p.currentIndex == currentIndex && hasSameOrder(p);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the items at each play position, not at each index, so under SHUFFLE the play
        // order decides. at() may create a new shuffle order on either playlist as a side effect,
        // and AudioItem.areSame decides for each pair.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < size(); pos++) {
            if (!AudioItem.areSame(items.get(at(pos)), other.items.get(other.at(pos)))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order; the current track comes first. */
    public void shuffle() {
        // Builds the order even under SEQUENTIAL; at() and positionOf() read it only under
        // SHUFFLE.
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        if (isValidIndex(currentIndex)) {
            // Example: 4 items, current 2, shuffled to [3, 2, 0, 1]; swapping position 0 with the
            // position of 2 gives [2, 3, 0, 1], so the current track plays first. With no valid
            // current index the order stays fully random.
            Collections.swap(list, 0, list.indexOf(currentIndex));
        }
        int[] newOrder = new int[list.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = list.get(i);
        }
        order = newOrder;
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // An order of another length is stale after the items changed, so a fresh one replaces it
        // and the earlier shuffled order is lost.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /** Item index at a play position. */
    private int at(int pos) {
        // pos must lie in 0..size()-1; under SEQUENTIAL a position equals its index.
        return shuffled() ? order[pos] : pos;
    }

    /** Play position of an item index, -1 for none. */
    private int positionOf(int index) {
        if (index == -1 || !shuffled()) {
            return index;
        }
        // Linear search; an index that is not in the order, such as one past the end, gives -1.
        for (int pos = 0; pos < order.length; pos++) {
            if (order[pos] == index) {
                return pos;
            }
        }
        return -1;
    }

    /** ONE_TRACK stays on the track, ALL_TRACKS wraps to the first, OFF ends with no current track (−1). */
    public void next(AdvanceReason reason) {
        // Under ONE_TRACK with no current track the code still moves on, to the first position.
        if (repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // From -1, positionOf gives -1, so pos is 0 and playback starts at the first position
        // (order[0] under SHUFFLE). Example: SEQUENTIAL, 3 items, current 2: pos 3 is past the
        // end, so ALL_TRACKS gives 0 and OFF gives -1.
        int pos = positionOf(currentIndex) + 1;
        if (pos >= size()) {
            // The size() > 0 test keeps an empty playlist at -1 rather than calling at(0).
            pos = repeatMode == RepeatMode.ALL_TRACKS && size() > 0 ? 0 : -1;
        }
        currentIndex = pos == -1 ? -1 : at(pos);
    }

    /** ONE_TRACK stays on the track, ALL_TRACKS wraps to the last, OFF stops at the first. */
    public void previous() {
        // An empty list returns at once, because at() would have nothing to index.
        if (size() == 0 || (repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // With no current track pos is -2; like a step back from position 0, it becomes the last
        // position under ALL_TRACKS and the first otherwise.
        int pos = positionOf(currentIndex) - 1;
        if (pos < 0) {
            pos = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = at(pos);
    }

    private JSONObject toJson(long savedAt) throws JSONException {
        // savedAt is stored as "timestamp", which PlaylistLoader.open reads back. Enums are stored
        // by name; putting a null value removes the key in org.json, so fromJson later reads that
        // field as missing.
        JSONObject json = new JSONObject().put("timestamp", savedAt).put("id", id).put("name", name)
                .put("folder", folder).put("ownerClassName", ownerClassName).put("currentIndex", currentIndex)
                .put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null)
                .put("repeatMode", repeatMode != null ? repeatMode.name() : null)
                .put("source", source != null ? source.name() : null);
        String[] info = info();
        for (int i = 0; i < INFO_KEYS.length; i++) {
            json.put(INFO_KEYS[i], info[i]);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // item.type must be non-null, because its name() is written.
            tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year));
        }
        return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // A missing "tracks" array throws JSONException. Type names must match a TrackType
        // constant exactly, or valueOf throws IllegalArgumentException, which open() turns into an
        // IOException.
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(TrackType.valueOf(t.getString("type")), text(t, "uri"), text(t, "title"),
                    text(t, "description"));
            item.artist = text(t, "artist");
            item.album = text(t, "album");
            item.year = text(t, "year");
            items.add(item);
        }
        Playlist p = new Playlist(items);
        p.id = text(json, "id");
        p.name = text(json, "name");
        p.folder = text(json, "folder");
        p.ownerClassName = text(json, "ownerClassName");
        // A missing currentIndex reads as -1, meaning no current track.
        p.currentIndex = json.optInt("currentIndex", -1);
        // A missing mode falls back to the field's default, SEQUENTIAL or OFF; an unknown name
        // throws IllegalArgumentException.
        p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
        p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
        // isNull is also true for a missing key, so both cases read as no source.
        p.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
        String[] info = new String[INFO_KEYS.length];
        for (int i = 0; i < info.length; i++) {
            info[i] = text(json, INFO_KEYS[i]);
        }
        p.setInfo(info);
        return p;
    }

    private static String text(JSONObject json, String key) {
        // isNull covers both a missing key and JSON null, so either gives null instead of the
        // empty string optString would return.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String at(String[] values, int i) {
        // Lets the title, description and type arrays be shorter than the files array, or null:
        // titles of length 2 give null for i = 3.
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Builds a playlist: on a screen from its four track arrays, in a PlaylistManager by expanding
     * each `playlist` entry (an M3U file) into its tracks.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist's id in build().
         */
        public String playlistKey, ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Copied by build() into setInfo in INFO_KEYS order.
         */
        public String description, created, author, modified, style, layout, behaviour, options, language, category,
                coverArt, creator, serialNumber, comment, basePath, mediaType, locale, extra, location, image, version,
                updated, metadata, settings, extras;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel(), isRunning() and isPending() can run on threads other than the
         * one running addTracks.
         */
        private volatile boolean running, built, cancelled, failed;
        /**
         * The open connection while a URL M3U is read, so cancel() can disconnect it; null
         * otherwise.
         */
        private volatile URLConnection connection;

        public PlaylistExpander(Context context) {
            // Leaves id and name null; only the application context is kept.
            this(null, null);
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.playlistKey = id;
            this.name = name;
        }

        public PlaylistExpander loadResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = c.getResources();
            // The entry count comes from the files array; the other three arrays may be shorter.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /** Adds the entries; a `playlist` entry is replaced by the tracks of its M3U, which may block. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call appends to items, so calls add up. The loop stops at a cancel or at the
            // first M3U that fails; items read before stay, but build() then returns null.
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    TrackType type = TrackType.parse(at(trackTypes, i));
                    // A plain entry keeps files[i] untrimmed, while an M3U location is trimmed.
                    if (type != TrackType.PLAYLIST) {
                        items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i)));
                    } else {
                        try {
                            readM3u(files[i].trim());
                        } catch (IOException | RuntimeException e) {
                            // Any exception while reading one M3U ends the whole expansion.
                            failed = true;
                        }
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void readM3u(String location) throws IOException {
            InputStream in;
            if (location.contains("://")) {
                URLConnection c = new URL(location).openConnection();
                // Published before getInputStream, so cancel() can disconnect while the connect or
                // the first read still blocks.
                connection = c;
                in = c.getInputStream();
            } else if (location.startsWith("/")) {
                in = new FileInputStream(location);
            } else if (appContext != null) {
                in = appContext.getAssets().open(location);
            } else {
                throw new FileNotFoundException(location);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line, title = null;
                // Cancellation is checked once per line; tracks read so far stay in items.
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Drops the byte order mark, so a first line that starts with it still parses
                    // as a tag or an entry.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma: "#EXTINF:215,Band - Song"
                        // gives "Band - Song"; it applies only to the next entry.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // The last path segment is the fallback title: "music/a.mp3" gives
                        // "a.mp3"; for "music/" it is empty and the whole line is used.
                        String fileName = line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(TrackType.AUDIO, resolve(location, line),
                                title != null && title.length() > 0 ? title : fileName.length() > 0 ? fileName : line, null));
                        title = null;
                    }
                }
            } finally {
                reader.close();
                // Cleared so a later cancel() does not touch a finished connection.
                connection = null;
            }
        }

        /**
         * An M3U entry's location: relative to a web or file M3U's own location; in an asset M3U,
         * an asset path like those of the track arrays.
         */
        private static String resolve(String m3u, String entry) throws IOException {
            // Entries that carry their own scheme are used as written.
            if (entry.contains("://")) {
                return entry;
            }
            if (m3u.matches("(?i)https?://.*")) {
                return new URL(new URL(m3u), entry).toString();
            }
            boolean fileM3u = m3u.startsWith("/") || m3u.startsWith("file://");
            // Example: "/sdcard/m/list.m3u" with "x.mp3" gives "/sdcard/m/x.mp3"; an absolute
            // entry, or any entry of an asset M3U, is kept as is.
            return fileM3u && !entry.startsWith("/") ? m3u.substring(0, m3u.lastIndexOf('/') + 1) + entry : entry;
        }

        /** The playlist, or null when an M3U could not be read. */
        public Playlist build() {
            // built is set before the failure check, so isPending() turns false even when null is
            // returned.
            built = true;
            if (failed) {
                return null;
            }
            // Same lock as open() and sync(); the list is copied, so later addTracks calls do not
            // change a playlist already built.
            synchronized (Playlist.class) {
                Playlist p = new Playlist(new ArrayList<>(items));
                p.id = playlistKey;
                p.name = name;
                p.ownerClassName = ownerClassName;
                p.source = source;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.setInfo(new String[] { description, created, author, modified, style, layout, behaviour, options,
                        language, category, coverArt, creator, serialNumber, comment, basePath, mediaType, locale,
                        extra, location, image, version, updated, metadata, settings, extras });
                return p;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True before addTracks starts and again after it returns, until build() or cancel()
            // is called.
            return !running && !built && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops addTracks from another thread, also in the middle of a download. */
        public void cancel() {
            // The flag is set first, so addTracks stops at its next check; only an HTTP connection
            // is disconnected, and other streams stop at the next line read.
            cancelled = true;
            URLConnection c = connection;
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            }
        }
    }

    /** Saves a playlist as JSON in the app's files dir and reads it back with the time it was saved. */
    public static class PlaylistLoader {
        /**
         * CANCELLED is final once set, because to() never leaves it.
         */
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED while open or save runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** Save time of the file read by open (ms). */
        public long timestamp;
        /**
         * Given by the constructor for save, or replaced by a successful open.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Moves to s unless cancelled meanwhile. */
        private void to(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        public void open(Context c, String fileName) throws IOException {
            to(LoaderState.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = c.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    // The whole file is read before parsing, with a cancel check after each 8 KB
                    // chunk; read errors move to FAILED and are rethrown.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                to(LoaderState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                // A cancel returns without touching playlist or timestamp.
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                synchronized (Playlist.class) {
                    playlist = fromJson(json);
                }
                timestamp = json.getLong("timestamp");
                to(LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                to(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public Playlist readPlaylist(Context c) {
            // Null for a loader made without a playlist until open succeeds.
            return playlist;
        }

        public void save(Context c, String fileName) throws IOException {
            to(LoaderState.SAVING);
            try {
                // playlist must be set. The JSON is built in memory first, stamped with the
                // current time, so an error there leaves the old file untouched.
                byte[] data = playlist.toJson(System.currentTimeMillis()).toString().getBytes("UTF-8");
                // Checked before openFileOutput, which in MODE_PRIVATE replaces the file's
                // contents, so a cancel here keeps the earlier save.
                if (isCancelled()) {
                    return;
                }
                OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                to(LoaderState.SAVED);
            } catch (JSONException e) {
                to(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                to(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
