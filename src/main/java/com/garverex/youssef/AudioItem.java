/*
 * Immutable description of one track: its type, where to find it and its text tags. The
 * constructor turns a null tag into an empty string, so the text tags are never null, while type
 * and uri are kept as given.
 */
package com.garverex.youssef;

import android.os.Parcel;
import android.os.Parcelable;

// Parcelable because items travel in Bundles and intent extras.
final class AudioItem implements Parcelable {
    private final TrackType trackType;
    private final String uri;
    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String description;

    AudioItem(TrackType type, String uri, String title, String artist, String album, String year,
            String description) {
        this.trackType = type;
        this.uri = uri;
        this.title = orEmpty(title);
        this.artist = orEmpty(artist);
        this.album = orEmpty(album);
        this.year = orEmpty(year);
        this.description = orEmpty(description);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    TrackType getTrackType() {
        return trackType;
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getDescription() {
        return description;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    // An asset path means nothing to another person, a URL does.
    boolean includesUri() {
        return !isAsset();
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // Example: two items with the same type and URI but different titles count as the same;
        // two nulls count as the same, one null never does.
        return a == b || (a != null && b != null && a.trackType == b.trackType && a.uri.equals(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the argument order of the constructor call in createFromParcel.
        out.writeString(trackType.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the seven reads follow the write order,
            // and the constructor turns a null string back into an empty one.
            return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
