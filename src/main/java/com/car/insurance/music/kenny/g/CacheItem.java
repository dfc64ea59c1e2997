/*
 * Holds one cache entry's uri, file name, state, pin flag and size in final fields, with one
 * shared entry standing for every key nothing tracks.
 */
package com.car.insurance.music.kenny.g;

/**
 * An immutable snapshot of one audio cache entry. fileName is the bare name inside the cache
 * directory, "" while no file is assigned.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * All fields are final, so this single instance can serve every untracked key; no caller can
     * change it.
     */
    private static final CacheItem EMPTY = new CacheItem("", "", CacheState.NONE, false, 0);

    public final String uri;
    public final String fileName;
    public final CacheState state;
    public final boolean pinned;
    public final int size;

    /**
     * Package-private, so entries are built only within this package.
     */
    CacheItem(String uri, String fileName, CacheState state, boolean pinned, int size) {
        this.uri = uri;
        this.fileName = fileName;
        this.state = state;
        this.pinned = pinned;
        this.size = size;
    }

    /**
     * The entry of an untracked key: no file, state NONE. One shared instance.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
