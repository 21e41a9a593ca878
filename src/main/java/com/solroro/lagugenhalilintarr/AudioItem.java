/*
 * Describes a playlist track, with its tags and kind, and classifies its uri: a web URL can be
 * downloaded and streamed, and a path without a scheme is an asset. There are two kinds of
 * sameness. equals compares every field exactly, while isSame and hashCode use the uri normalized
 * and with case ignored. Items cross intents and processes as Parcelables, with the track type
 * written by its name.
 */
package com.solroro.lagugenhalilintarr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is either a path relative to the playlist's asset folder or a
 * web URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track, parsed from the playlist's track-types array.
     */
    public enum TrackType {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or missing names are plain audio files.
         */
        public static TrackType parse(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Case and surrounding spaces are ignored: " live_stream " gives LIVE_STREAM,
                    // while "video" falls through to AUDIO_FILE.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return AUDIO_FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * The constructor and parcel reading both turn a null type into AUDIO_FILE.
     */
    public TrackType type = TrackType.AUDIO_FILE;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.AUDIO_FILE;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO_FILE);
    }

    public boolean hasWebUrl() {
        String u = normalizeUri(uri).toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * Only tracks on the web can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return hasWebUrl();
    }

    /**
     * A track whose uri has no scheme is a file in the app's assets.
     */
    public boolean isAsset() {
        String u = normalizeUri(uri);
        return u.length() > 0 && !u.contains("://");
    }

    /**
     * Trims the uri and drops trailing slashes, so two spellings of one address compare equal.
     * Null becomes "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String u = uri.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * True when both items are null, or both name the same address.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Case is ignored across the whole uri, path included.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtil.areEqual(uri, other.uri) && ObjectUtil.areEqual(title, other.title)
                && ObjectUtil.areEqual(description, other.description)
                && ObjectUtil.areEqual(artist, other.artist) && ObjectUtil.areEqual(album, other.album)
                && ObjectUtil.areEqual(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Normalized and lowercased like isSame. Items equal under equals share an exact uri, so
        // they always get the same hash.
        return normalizeUri(uri).toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by name and read back through parse, so a type name this build does not know
        // becomes AUDIO_FILE instead of failing.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Must read in the order writeToParcel writes: uri, title, description, artist, album,
            // year, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
