/*
 * Holds the ordered tracks that playback walks by index. PlaylistExpander builds a Playlist from
 * parallel resource arrays and replaces each expandable entry with the tracks of an M3U list
 * fetched over HTTP. PlaylistLoader writes a Playlist to a JSON file in private storage and reads
 * it back, with a timestamp. Only these two nested builders reach the private constructor. Both
 * keep a volatile state that another thread can set to cancelled. Their synchronized transitions
 * make a cancel stick, so a cancelled build returns null and a cancelled load or save never
 * reports an end state over it.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one audio screen, with its play modes and current index. The screen, its playlist
 * manager and AudioService share one instance and change it in place.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Class name of the activity that owns the playlist. */
    public String id;
    /** Asset folder the asset items are relative to, e.g. "Audio570542/playlist_1". */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * -1 means no current track; getCurrentItem then returns null because isValidIndex rejects it.
     */
    public int currentIndex = -1;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Reordered in place by shuffle; PlaylistLoader.toJson reads it directly as a nested class.
     */
    private final List<AudioItem> items;

    private Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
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

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // An invalid index never counts as current, so asking for -1 while currentIndex is -1
        // still gives false.
        return index == currentIndex && isValidIndex(index);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs rather than equals; with duplicates the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri returns -1 without scanning, and items whose uri is null never match.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves the current index to the next track, from the last track round to the first.
     */
    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // Wraps with modulo: with 3 items, index 2 becomes (2 + 1) % 3 = 0, and -1 becomes 0,
            // so advancing from no track starts at the first. repeatMode and shuffleMode are not
            // consulted here.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /**
     * Moves the current index to the previous track, from the first track round to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // Index 0 or -1 both move to the last track: with 3 items, 0 becomes 2.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Reorders the tracks at random. The current index follows the current track.
     */
    public void shuffle() {
        // The current item is taken before the shuffle so its new position can be found after it.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // Relocated with List.indexOf, which uses equals and not isSameAs. Without a current
            // item, currentIndex is left as it was.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * True when other is the same screen's playlist, whatever its instance or order.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True when other is this very instance, so it has this order.
     */
    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * True when one of the tracks in the arrays is a list to expand, so the playlist goes through
     * its playlist manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array, and an entry counts only when its file string is non-empty.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's. Nothing needs preparing.
     */
    public static void prepareMerge() {
    }

    private static AudioItem.TrackType parseType(String type) {
        // Null or empty means ASSET. Otherwise the name is trimmed and upper-cased, so " remote "
        // gives REMOTE, and an unknown name makes valueOf throw IllegalArgumentException.
        if (TextUtils.isEmpty(type)) {
            return AudioItem.TrackType.ASSET;
        }
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /**
     * Builds a playlist from the four parallel track arrays. build() replaces each expandable
     * entry with the tracks of its M3U list, fetched over HTTP, so a list with such entries is
     * built on a worker thread (the playlist manager's).
     */
    public static class PlaylistExpander {

        /**
         * Lifecycle is PENDING, then RUNNING inside build, then DONE. cancel can set CANCELLED at
         * any point, and nothing moves it back.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;

        public String id;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;

        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * volatile so build's loop on a worker thread sees a cancel made from another thread.
         */
        private volatile int state = PENDING;

        /**
         * Leaves id and folder null, so a playlist built from here never isSameAs any other.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the count; a shorter parallel array leaves later items without
            // title or description and typed ASSET. With 3 files and 2 titles, the third title is
            // null.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = i < titles.length ? titles[i] : null;
                item.description = i < descriptions.length ? descriptions[i] : null;
                item.type = parseType(i < types.length ? types[i] : null);
                entries.add(item);
            }
            return this;
        }

        /**
         * The playlist, with every expandable entry replaced by its list's tracks; an entry whose
         * list cannot be fetched is left out. Null when cancelled.
         */
        public Playlist build() {
            // Check and set happen under the lock shared with cancel, so a cancel made before
            // build starts returns null and is not overwritten by RUNNING.
            synchronized (this) {
                if (state == CANCELLED) {
                    return null;
                }
                state = RUNNING;
            }
            List<AudioItem> items = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Cancellation is checked only between entries; an HTTP fetch already under way
                // runs to completion or timeout first.
                if (state == CANCELLED) {
                    return null;
                }
                if (entry.type.isExpandable()) {
                    try {
                        items.addAll(fetchList(entry));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(entry);
                }
            }
            Playlist playlist = new Playlist(id, folder, items);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // currentIndex counts positions in the expanded list and is kept only if valid there.
            // An index of 5 with 3 resulting items becomes -1.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            synchronized (this) {
                // Checked again under the lock, so a cancel that arrives during the loop still
                // yields null and DONE never replaces CANCELLED.
                if (state == CANCELLED) {
                    return null;
                }
                state = DONE;
            }
            return playlist;
        }

        /**
         * Synchronized with build's two blocks, so the cancel falls wholly before or after each
         * check-and-set.
         */
        public synchronized void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        /**
         * Reads an M3U list: each "#EXTINF:seconds,Title" line names the URL on the next line.
         * A length of -1 marks a live stream.
         */
        private static List<AudioItem> fetchList(AudioItem entry) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
            // 30 s to connect and 60 s between reads; either timeout surfaces as an IOException
            // that build turns into skipping the entry.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:". "#EXTINF:-1,Radio" gives length "-1", so
                        // live is true and the title is "Radio". "#EXTINF:215" has no comma, so
                        // the length is "215" and the title is null.
                        String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = length.trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem item = new AudioItem();
                        item.uri = line;
                        // Without a title the URL text itself becomes the title.
                        item.title = TextUtils.isEmpty(title) ? line : title;
                        item.description = entry.description;
                        item.type = live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE;
                        result.add(item);
                        // Reset so a title and live flag apply only to the URL line that follows
                        // them; a URL without its own EXTINF line is REMOTE.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return result;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private files folder.
     */
    public static class PlaylistLoader {

        /**
         * state is public, so a caller cancels by assigning CANCELLED; setState never overwrites
         * that value.
         */
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;

        /**
         * Null for a loader made with the no-argument constructor until a load succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none; a file that is not a
         * playlist leaves the state FAILED.
         */
        public void load(Context context, String file) throws IOException {
            // An already cancelled loader reads nothing and keeps its playlist.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            String text;
            // If the file is missing, openFileInput throws before the try, so state stays LOADING
            // rather than FAILED.
            InputStream in = context.openFileInput(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked per 8 KB chunk; returning here leaves the state CANCELLED and the
                    // playlist untouched, while the finally still closes the stream.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, matching the bytes that save writes.
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                setState(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoaderState.FAILED);
            }
        }

        /**
         * The playlist read by load, or null.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String file) throws IOException {
            state = LoaderState.SAVING;
            try {
                // The timestamp is the time the write began, set before anything is written.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // Wrapped so callers handle a single exception type for every failure.
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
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

        /** A cancel from another thread wins over the end state. */
        private synchronized void setState(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("folder", p.folder);
            // Enums are stored by name, so renaming a constant makes older files fail in fromJson
            // and leaves the load FAILED.
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("loadMode", p.loadMode.name());
            json.put("currentIndex", p.currentIndex);
            json.put("playerState", p.playerState.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("uri", item.uri);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = string(o, "title");
                item.description = string(o, "description");
                item.uri = string(o, "uri");
                item.album = string(o, "album");
                item.artist = string(o, "artist");
                item.year = string(o, "year");
                // type is required: a missing key makes getString throw JSONException, unlike the
                // optional string fields.
                item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                items.add(item);
            }
            // Stored values are taken as they are; currentIndex is not checked against the item
            // count, and getCurrentItem returns null when it is out of range.
            Playlist p = new Playlist(string(json, "id"), string(json, "folder"), items);
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.currentIndex = json.getInt("currentIndex");
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            return p;
        }

        /** A key that JSONObject.put left out for a null value reads back as null. */
        private static String string(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
