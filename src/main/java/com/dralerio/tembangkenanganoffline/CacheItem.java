package com.dralerio.tembangkenanganoffline;

/**
 * An immutable snapshot of one track's cache entry: the saved position (ms), the state, whether
 * the track is downloaded and the name of its file in the cache folder.
 */
public final class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this one instance, so its fields must stay unchanged.
     */
    private static final CacheItem EMPTY = new CacheItem(0, CacheState.NONE, false, "");

    public final int value;
    public final CacheState state;
    public final boolean downloaded;
    public final String fileName;

    /**
     * Package-private; outside the package an empty entry comes only from empty().
     */
    CacheItem(int value, CacheState state, boolean downloaded, String fileName) {
        this.value = value;
        this.state = state;
        this.downloaded = downloaded;
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
