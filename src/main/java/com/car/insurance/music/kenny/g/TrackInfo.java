/*
 * A plain holder with public, mutable fields and getters; every field starts as an empty string,
 * so a tag that nobody fills in reads as blank, not null.
 */
package com.car.insurance.music.kenny.g;

/**
 * Tags of an audio file. A tag the file does not have is "".
 */
public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    /** The file's comment. */
    public String description = "";

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }
}
