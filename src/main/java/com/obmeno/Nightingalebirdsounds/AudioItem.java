/*
 * Holds one playlist track's text fields and kind, plus checks on its URI and a Parcelable form.
 * The constructor maps null text to "", and the other text fields start as "". AudioService uses
 * isAsset and isRemote to choose how a track is opened. An ASSET item without a scheme is read
 * from the playlist's asset folder; any URI with a scheme other than file: is passed to
 * MediaPlayer as is.
 */
package com.obmeno.Nightingalebirdsounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a sound bundled in the playlist's asset folder, a local file, a remote
 * file, a live stream, or a remote playlist file (.m3u or .pls) that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The track kinds named in R.array.Audio309883_track_types.
     */
    public enum Type {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by a track-types entry, such as "asset" or "stream"; ASSET when unknown.
         */
        public static Type parse(String name) {
            for (Type type : values()) {
                // The match ignores case and surrounding spaces, and null counts as "". For
                // example, " Stream " gives STREAM, while "mp3" matches nothing and falls through
                // to ASSET.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                    return type;
            }
            return ASSET;
        }
    }

    public String title = "";
    public String uri = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type = Type.ASSET;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title != null ? title : "";
        this.uri = uri != null ? uri : "";
        this.description = description != null ? description : "";
        // Unlike the text fields, type is stored as given.
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isWebUrl() {
        // Lower-casing with Locale.US keeps the prefix check independent of the device's language.
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isRemote() {
        return uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") && !uri.toLowerCase(Locale.US).startsWith("file:");
    }

    public boolean isAsset() {
        return type == Type.ASSET && !isRemote();
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null and an item do not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The URI without surrounding spaces, a file:// prefix or a trailing slash, for comparisons.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        if (normalized.toLowerCase(Locale.US).startsWith("file://"))
            normalized = normalized.substring("file://".length());
        if (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // All seven fields take part, so items with the same URI but a different title or kind are
        // not equal.
        return type == other.type && title.equals(other.title) && uri.equals(other.uri)
                && description.equals(other.description) && artist.equals(other.artist)
                && album.equals(other.album) && year.equals(other.year);
    }

    @Override
    public int hashCode() {
        // The hash covers only uri, title and type, all of which equals compares, so equal items
        // always hash alike.
        return (uri.hashCode() * 31 + title.hashCode()) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes last, by name; createFromParcel reads the fields back in this same order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // ASSET is only a placeholder until the type is read below; the constructor turns a
            // null string into "".
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name the enum lacks.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
