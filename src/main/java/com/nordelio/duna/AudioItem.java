/*
 * A parcelable value for one playlist track. Equality combines type, URL and title, and
 * String.valueOf makes a null field compare as the text "null". hashCode uses the URL alone, which
 * equal items always share. none() hands out one shared empty ASSET item.
 */
package com.nordelio.duna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the playlist's asset folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    enum TrackType {
        ASSET,
        URL,
        LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", TrackType.ASSET);

    String title;
    String description;
    String url;
    String album = "";
    String artist = "";
    String cdTitle = "";
    TrackType trackType;

    AudioItem(String title, String description, String url, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }

    static AudioItem none() {
        return NONE;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Remote files and streams are played from their URL. */
    boolean isStreamable() {
        return !isAsset();
    }

    /** A live stream's address is worth passing on. */
    boolean showsUrl() {
        return trackType.isLive();
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls match; a null never matches a non-null item.
        return a == null ? b == null : a.equals(b);
    }

    /** "HTTP://Host/a.mp3 " gives "http://Host/a.mp3": trimmed, scheme in lower case. */
    static String normalizeUrl(String url) {
        String trimmed = url.trim();
        int colon = trimmed.indexOf("://");
        // Text without "://" comes back only trimmed, e.g. " a.mp3 " gives "a.mp3". Only the part
        // before the first "://" changes case.
        return colon < 0 ? trimmed : trimmed.substring(0, colon).toLowerCase() + trimmed.substring(colon);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return trackType == item.trackType && String.valueOf(url).equals(String.valueOf(item.url))
            && String.valueOf(title).equals(String.valueOf(item.title));
    }

    @Override
    public int hashCode() {
        // Hashing only the URL puts items that differ by title in the same bucket, and equals then
        // tells them apart.
        return String.valueOf(url).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(cdTitle);
        // The enum is written by name. createFromParcel must read the seven strings in this same
        // order.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // trackType starts as null and is set from the last string once the other fields are
            // read. An unknown name makes valueOf throw IllegalArgumentException.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.cdTitle = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
