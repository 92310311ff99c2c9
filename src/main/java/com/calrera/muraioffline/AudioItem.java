/*
 * Holds one track's metadata and location, classifies the location (web address, asset, local
 * file) from the uri text alone, and travels between components as a Parcelable.
 */
package com.calrera.muraioffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is a web address, a file path (absolute or file://) or an asset
 * path relative to Playlist.folder.
 */
public class AudioItem implements Parcelable {

    /** The keyword of a track-types array entry: audio (also empty or unknown), stream or playlist. */
    public enum TrackType {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static TrackType parse(String keyword) {
            // Null counts as empty; the keyword is trimmed and lower-cased, so " Stream " gives
            // STREAM and an unknown word such as mp3 gives AUDIO.
            String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
            if ("stream".equals(k)) {
                return STREAM;
            }
            return "playlist".equals(k) ? PLAYLIST : AUDIO;
        }
    }

    /**
     * Shared instance: the fields are public and mutable, so a change made through one empty()
     * result is seen by every other.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.AUDIO, null, null, null);

    public String title, artist, album, year, description;
    public String uri;
    public TrackType type;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isUrl() {
        String u = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isCacheable() {
        // Live streams are never cached, even when they are web addresses.
        return isUrl() && type != TrackType.STREAM;
    }

    public boolean isAsset() {
        return uri != null && !isUrl() && !uri.startsWith("/") && !uri.startsWith("file://");
    }

    /** Same track: same location and title. */
    public boolean isSameAs(AudioItem other) {
        // A null uri matches only the same object; two null titles count as equal, and artist,
        // album, year and type are ignored.
        return other == this || (other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title)));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the read order in createFromParcel; both must change together.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads take type, uri, title
            // and description in the order written.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
