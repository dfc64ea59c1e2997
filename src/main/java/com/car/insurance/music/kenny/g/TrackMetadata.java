/*
 * Holds the listener counts, bitrate and current song title of one stream status reading, plus one
 * shared all-zero instance that stands for "no status".
 */
package com.car.insurance.music.kenny.g;

/**
 * Status of a live stream, as its SHOUTcast server reports it on /7.html.
 */
public class TrackMetadata {

    /**
     * All counts are zero and the title is empty; because the instance is shared, callers test for
     * it with == and not by comparing values.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String songTitle;

    /**
     * The values in the order of the status line.
     */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Maps a null title to "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * @return the title of the song on the air, "" when there is none
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * @return the one shared "no status" instance; callers recognise it by identity
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
