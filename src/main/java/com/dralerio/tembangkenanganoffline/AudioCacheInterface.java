package com.dralerio.tembangkenanganoffline;

/**
 * What the screens may ask of the download cache for one track uri.
 */
public interface AudioCacheInterface {

    /**
     * Given the uri and the entry's state after each change to the entry.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    void setItemValue(String uri, int value);

    void setItemValueAndState(String uri, int value, CacheItem.CacheState state);

    void setItemState(String uri, CacheItem.CacheState state);

    void setItemDownloaded(String uri, boolean downloaded);

    boolean isDownloaded(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);
}
