/*
 * Tracks cached audio files by uri. Each change replaces the CacheItem value with a new one rather
 * than modifying it, and every setter funnels through put, which is also where eviction happens.
 * AudioCacheLoader fills a map with load and AudioCacheSaver writes one out with save; both poll a
 * CacheTask so the work can stop early. Reads of an untracked key fall back to CacheItem.empty(),
 * and setters on an untracked key start from that empty item.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache entries, keyed by uri, in least-recently-used order. Used from the main thread
 * and from worker threads, so every method is synchronized. When more than capacity entries are
 * held, the eldest unpinned entry is dropped and its file deleted, which deleteListener hears.
 *
 * The file format is one line per entry, fields separated by tabs:
 * uri, fileName, state name, pinned, size.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared map that stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    DeleteListener deleteListener;
    ServiceHandle.StatusListener statusListener;

    private final int capacity;
    /**
     * The third constructor argument, true, makes iteration run from least to most recently
     * accessed. A get also counts as an access, so even reads such as getItem or hasFile move an
     * entry to the young end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** True when the key is tracked and has a file name. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0;
    }

    /** The entry, or CacheItem.empty() for an untracked key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The absolute path of a tracked key's file. Anything else is taken for a bare file name in
     * the cache directory (callers also pass CacheItem.fileName).
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An untracked key is joined as given: getPath("a.mp3") on an empty map gives the cache
        // directory plus "/a.mp3". With no external cache directory, the result starts with "/".
        return getDirectory() + "/" + (item != null ? item.fileName : key);
    }

    /** The absolute external cache directory of the app, "" while it is unavailable. */
    public String getDirectory() {
        Context context = StorageHelper.appContext;
        File dir = (context != null ? context.getExternalCacheDir() : null);
        return (dir != null ? dir.getAbsolutePath() : "");
    }

    /**
     * A bare file name for the key's download, taken from its url, that no other entry and no
     * file in the cache directory uses yet.
     */
    public synchronized String createFileName(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        String fileName = name;
        // Counting starts at 1. If "song.mp3" is taken, the next tries are "1_song.mp3",
        // "2_song.mp3" and so on, each checked against other entries and the disk. The key's own
        // entry is skipped, but its own file on disk still counts as used.
        for (int i = 1; isFileNameUsed(key, fileName); i++) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    private boolean isFileNameUsed(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) return true;
        }
        return new File(getDirectory(), fileName).exists();
    }

    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = getItem(key);
        // Each setter rebuilds the item from the current one with one field changed and stores it
        // through put. That makes the key the most recent entry and may evict older ones.
        put(key, new CacheItem(key, fileName, item.state, item.pinned, item.size));
    }

    /** Sets the pinned flag: the file is kept. */
    public synchronized void setDownloaded(String key, boolean pinned) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(key, item.fileName, item.state, pinned, item.size));
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        setSizeAndStatus(key, getItem(key).size, state);
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(key, item.fileName, item.state, item.pinned, size));
    }

    /** Sets both; statusListener hears a change of state. */
    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(key, item.fileName, state, item.pinned, size));
        // The new state is compared with the state before the put, so setting the same state again
        // notifies nobody. The listener runs while this map's lock is held.
        if (state != item.state && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /** Copies the other map's entries into this one; they replace entries of the same key. */
    public void merge(AudioCacheMap other) {
        // The other map's items are copied under its own lock first, and only then is this map
        // locked. Two maps merging into each other therefore never hold both locks at once.
        List<CacheItem> others = other.getItems();
        synchronized (this) {
            for (CacheItem item : others) {
                put(item.uri, item);
            }
        }
    }

    private synchronized List<CacheItem> getItems() {
        return new ArrayList<CacheItem>(items.values());
    }

    /**
     * Adds the entry, then drops the eldest unpinned entries beyond capacity and deletes their files.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<CacheItem> it = items.values().iterator();
        // The loop stops once size is within capacity or every entry has been seen. Pinned entries
        // are skipped, so a map full of pinned entries stays above capacity. With capacity 2, a
        // pinned A and unpinned B and C, putting D removes B and then C, leaving A and D.
        while (items.size() > capacity && it.hasNext()) {
            CacheItem eldest = it.next();
            if (eldest.pinned) continue;
            it.remove();
            // An entry with no file name only leaves the map. The listener hears only about files
            // that existed, with success false when delete fails.
            if (eldest.fileName.length() > 0) {
                String path = getDirectory() + "/" + eldest.fileName;
                File file = new File(path);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.uri, path, success);
                    }
                }
            }
        }
    }

    /**
     * Replaces the entries with those of the app-private file. Throws FileNotFoundException when
     * it is missing. A cancelled task leaves the map unchanged.
     */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        List<CacheItem> loaded = new ArrayList<CacheItem>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (task.isCancelled()) return;
                String[] fields = line.split("\t", -1);
                // A line with fewer than five fields, an unknown state name or a non-numeric size
                // throws a runtime exception out of load.
                loaded.add(new CacheItem(fields[0], fields[1], CacheItem.CacheState.valueOf(fields[2]),
                        Boolean.parseBoolean(fields[3]), Integer.parseInt(fields[4])));
            }
        } finally {
            reader.close();
        }
        // The whole file is parsed before the lock is taken, so a cancel or an error leaves the
        // old entries in place. Refilling through put applies capacity: if the file holds more
        // unpinned lines than capacity, the later lines are kept and the files of the earlier ones
        // are deleted.
        synchronized (this) {
            items.clear();
            for (CacheItem item : loaded) {
                put(item.uri, item);
            }
        }
    }

    /**
     * Writes the entries to the app-private file. A cancelled task writes nothing.
     */
    public void save(Context context, String filename, CacheTask task) throws IOException {
        StringBuilder text = new StringBuilder();
        // getItems copies the entries under the lock, so the text is built without holding it.
        // Lines come out oldest first, which is the order load needs to rebuild the same recency.
        for (CacheItem item : getItems()) {
            if (task.isCancelled()) return;
            text.append(item.uri).append('\t').append(item.fileName).append('\t').append(item.state.name())
                    .append('\t').append(item.pinned).append('\t').append(item.size).append('\n');
        }
        // The file is opened only after the whole text is built, so a cancel before this point
        // leaves the previous file untouched. MODE_PRIVATE replaces its contents.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
