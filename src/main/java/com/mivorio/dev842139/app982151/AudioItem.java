/*
 * Describes a playlist track. Uri, title, description and TrackType are fixed at construction, and
 * the metadata fields are filled in afterwards. Parcelable writes the fields in one order that
 * CREATOR reads back, storing the type as its token. Two tracks count as the same by uri alone.
 */
package com.mivorio.dev842139.app982151;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a live stream, a remote audio file or a podcast feed
 * entry that the playlist manager expands into its episodes.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, written in the track_types arrays as its token. */
    public enum TrackType {
        ASSET("asset"),
        LIVE_STREAM("stream"),
        REMOTE("remote"),
        PODCAST("podcast");

        /** The token the track_types arrays and the playlist files use. */
        public final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The one parser of the type tokens. */
        public static TrackType parse(String token) {
            for (TrackType type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;

    // metadata shown in the share texts (episodes carry author, pubDate and duration)
    public String artist;
    public String album;
    public String year;
    public String author;
    public String pubDate;
    public String duration;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The placeholder used where no track is known. */
    public static AudioItem empty() {
        // All strings are empty and the type is ASSET, so hasUri and isCacheable are false for it.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** True when the uri is a web address that can be shared. */
    public boolean hasUri() {
        // Goes by type alone; the uri itself is not checked.
        return trackType != TrackType.ASSET;
    }

    /** True for a remote audio file, which can be downloaded to the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /** Same track: same uri. */
    public boolean isSameAs(AudioItem other) {
        // Title, type and metadata are ignored, and two null uris count as the same.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls are the same; a null against a track is not.
        if (first == null || second == null) {
            return first == second;
        }
        return first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel exactly; a field added to one must be added to
        // the other at the same place.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.token);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(author);
        out.writeString(pubDate);
        out.writeString(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read
            // before the type token.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.parse(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
