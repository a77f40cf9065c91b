package com.dralerio.tembangkenanganoffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset track. A missing tag is null. MediaMetadataRetriever has no
 * description tag, so description stays null and the screens fall back to the item's own.
 */
final class TrackInfo {
    /**
     * All fields null and shared by every caller, so its fields must not be set.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    String title;
    String artist;
    String album;
    String year;
    String description;

    /** The shared result for a source that cannot be read; callers compare by reference. */
    static TrackInfo empty() {
        return EMPTY;
    }

    private TrackInfo() {
    }

    /**
     * extractMetadata gives null for an absent tag, so a missing tag stays null. description is
     * never set here.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
