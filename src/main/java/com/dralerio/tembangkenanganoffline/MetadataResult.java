package com.dralerio.tembangkenanganoffline;

/**
 * The listener statistics of a SHOUTcast stream, as its 7.html page gives them.
 */
final class MetadataResult {
    /**
     * A parsed page of zeros with an empty title is a separate object, so only identity tells a
     * failed lookup apart.
     */
    private static final MetadataResult EMPTY = new MetadataResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Kept as the page gave it after the split; it may hold commas.
     */
    private final String songTitle;

    /** The shared "no statistics" result; callers compare by reference. */
    static MetadataResult empty() {
        return EMPTY;
    }

    MetadataResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    String getSongTitle() {
        return songTitle;
    }
}
