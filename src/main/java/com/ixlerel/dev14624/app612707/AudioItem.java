/*
 * Mutable track record shared between playlists, screens and intents. A track's identity is its
 * uri plus its type. Type.parse maps the screens' type strings to the enum. The Parcelable form
 * writes the fields in a fixed order and reads them back in the same order.
 */
package com.ixlerel.dev14624.app612707;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: where it is (uri), what it is (type) and what the screens show
 * of it. Parcelable, so it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the screens' track type arrays
     * (upper or lower case).
     */
    public enum Type {
        /** A file in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE,
        /** A file on a server. */
        REMOTE,
        /** A radio stream on a server. */
        LIVE_STREAM,
        /** A podcast feed; expanding the playlist turns it into its episodes. */
        FEED;

        /**
         * Only LIVE_STREAM counts; REMOTE files are not live.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type a track type array value names; an empty value is an asset.
         */
        static Type parse(final String name) {
            // Null or blank maps to ASSET.
            if (name == null || name.trim().length() == 0) {
                return ASSET;
            }
            // Case-insensitive: " remote " becomes REMOTE. An unknown name makes valueOf throw
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * All fields are public and mutable; only the constructor's four values are required.
     */
    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    /** The publication date as the source gives it (an RSS pubDate, for instance). */
    public String date;
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that stands for no track: it matches no real item.
     */
    static AudioItem empty() {
        // With a null uri, isSameAs is always false for this item, so it never matches a real
        // track.
        return new AudioItem(null, null, null, Type.ASSET);
    }

    public boolean isRemote() {
        // Both server types count as remote; FEED does not.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    /**
     * True when the uri is a web address others can open, so it may be shared.
     */
    public boolean hasPublicUrl() {
        // Only http and https server uris qualify; an rtsp stream, for example, is not shared.
        return isRemote() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True when the other item is the same track: same uri and type.
     */
    public boolean isSameAs(final AudioItem other) {
        // A file and a remote item with the same uri string are still different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /**
     * Null-safe {@link #isSameAs(AudioItem)}.
     */
    static boolean isSame(final AudioItem a, final AudioItem b) {
        // False whenever a is null, even if b is also null.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // This write order has to match the read order in createFromParcel exactly; adding a field
        // means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum name is written as a string, so a null type passes through the parcel.
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final String uri = in.readString();
            final String title = in.readString();
            final String description = in.readString();
            final String type = in.readString();
            final AudioItem item = new AudioItem(uri, title, description,
                    type == null ? null : Type.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            // duration is read last, as an int, just as it was written.
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
