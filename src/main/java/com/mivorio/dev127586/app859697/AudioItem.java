/*
 * Holds one playable track: its kind in type and its location in uri. matches and areSame compare
 * tracks by uri and type only, which the service uses to tell whether a requested track is the one
 * already loaded. The parcel form writes every field as a string in a fixed order.
 */
package com.mivorio.dev127586.app859697;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file name or a URL, with its titles and tags. Parcelable, so
 * the screens can keep it in their saved state and pass it in intents.
 */
public class AudioItem implements Parcelable {

    /** The placeholder for "no item"; it matches no item, itself included. */
    private static final AudioItem EMPTY = new AudioItem("", null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Never null. */
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Fields are read in the order writeToParcel writes them; type travels by enum name.
        type = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** An audio file in the app's assets, opened through the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is an http(s) URL, so it can be shared. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote audio file (not a stream), which can be downloaded and cached. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    /** Same uri and type; false for null and for the empty placeholder. */
    public boolean matches(AudioItem other) {
        // Example: two ASSET items with uri a.mp3 match; a FILE item with the same uri does not; a
        // null uri never matches.
        return other != null && this != EMPTY && other != EMPTY
                && type == other.type && uri != null && uri.equals(other.uri);
    }

    /** Null-safe matches: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, null) is true, while areSame(empty(), empty()) is false.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Relies on type being non-null, as the field requires.
        dest.writeString(type.name());
    }

    /**
     * Lets Parcel and Bundle rebuild items, including arrays of them.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
