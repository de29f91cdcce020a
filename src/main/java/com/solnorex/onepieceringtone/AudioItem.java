/*
 * Holds a track's fields immutably and tells where its uri points: an asset path, a web address,
 * or neither. Equality compares every field while hashCode uses the uri alone, which stays
 * consistent because equal items share a uri. As a Parcelable it is written to and read from a
 * Parcel in one fixed field order.
 */
package com.solnorex.onepieceringtone;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is either a file name inside the playlist's asset folder (no
 * scheme) or an address such as "http://host/a.mp3".
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by empty(): every field is null except type FILE, so isAsset, isWebLink and
     * isCacheable are all false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE, null, null, null);

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    public final String episode;
    public final String season;
    public final String year;

    AudioItem(String title, String description, String uri, Type type,
              String episode, String season, String year) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
        this.episode = episode;
        this.season = season;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item through the identity test; one null never matches.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Decodes escapes and trims, so "a%20b.mp3" and " a b.mp3" give the same text.
     */
    public static String normalizeUri(String uri) {
        // For example " a%20b.mp3" decodes to " a b.mp3" and trims to "a b.mp3", the same as " a
        // b.mp3 " gives.
        return uri == null ? null : Uri.decode(uri).trim();
    }

    /**
     * An asset is named by a plain path inside the playlist folder, without a scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean isWebLink() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only a file on the web can be downloaded into the cache.
     */
    public boolean isCacheable() {
        // So an asset, or an address with another scheme such as rtsp, is never cached.
        return isWebLink();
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
        return EqualsHelper.equal(title, other.title)
                && EqualsHelper.equal(description, other.description)
                && EqualsHelper.equal(uri, other.uri)
                && EqualsHelper.equal(type, other.type)
                && EqualsHelper.equal(episode, other.episode)
                && EqualsHelper.equal(season, other.season)
                && EqualsHelper.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed; equal items always share it, so equal items hash alike.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        // A null type is written as null and read back as null; the field order here must match
        // createFromParcel.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(episode);
        dest.writeString(season);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String type = in.readString();
            // Java evaluates arguments left to right, so the last three reads fill episode, season
            // and year in that order.
            return new AudioItem(title, description, uri, type != null ? Type.valueOf(type) : null,
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String file;
        public String title;
        public String description;
        public Type type;

        /**
         * The file becomes the item's uri.
         */
        public AudioItem build() {
            // Episode, season and year are left null.
            return new AudioItem(title, description, file, type, null, null, null);
        }
    }
}
