/*
 * Holds one playlist track as plain public fields and passes it between components as a
 * Parcelable. The order writeToParcel writes must match the order the private Parcel constructor
 * reads, with the TrackType carried by its name. Whether two items are the same track is decided
 * by isSameAs, not by equals.
 */
package com.car.insurance.music.kenny.g;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is an asset name relative to the playlist folder, a remote file URL
 * or a stream URL, depending on type.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, written in the playlist's track_types array in lower case.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A remote file, played over HTTP and cacheable. */
        REMOTE,
        /** A live (SHOUTcast/ICY) stream. */
        LIVE,
        /** A remote M3U list whose entries replace it when the playlist is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }
    }

    /**
     * A single shared instance whose strings are all null. Since isSameAs requires a non-null uri,
     * it never matches anything, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type = TrackType.ASSET;

    AudioItem() {
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // A type name that is not in TrackType makes valueOf throw IllegalArgumentException.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * A placeholder that is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both items are non-null and the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // isSameAs already handles a null b, so the result is false when either item is null.
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a remote file, which can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * True when uri is a public URL rather than an asset name.
     */
    public boolean hasUri() {
        // Asset items are excluded even when uri is set, because their uri is a name relative to
        // the playlist folder.
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    /**
     * Compares content, since the items may come from different playlist instances.
     */
    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are ignored. Two items with the same uri and type
        // but titles "A" and "B" differ, while two with null titles match, because
        // TextUtils.equals treats two nulls as equal.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
