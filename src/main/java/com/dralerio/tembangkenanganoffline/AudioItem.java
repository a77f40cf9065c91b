package com.dralerio.tembangkenanganoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it travels in Bundles and Intents.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track; the names are the words of the AudioNNNNNN_track_types arrays.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its uri is null, so isSameTrack never matches EMPTY, not even with itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them, so changing one side means
            // changing the other.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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

    public final String uri;
    public final String title;
    public final String description;
    public String artist;
    public String album;
    public String year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one shared item that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track, but a null and an item do not.
        return a != null ? a.isSameTrack(b) : b == null;
    }

    public boolean isSameTrack(AudioItem other) {
        // Needs equal uris and equal titles (both may be null). artist, album and year are
        // ignored. An item with a null uri matches nothing.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file that can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * True for an http(s) address, which makes sense to others when shared.
     */
    public boolean isShareableUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
