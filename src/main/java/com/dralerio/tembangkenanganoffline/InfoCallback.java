package com.dralerio.tembangkenanganoffline;

/**
 * Receives the tags read by FileTrackInfoTask or AssetInfoTask, on the main thread.
 */
interface InfoCallback {
    /**
     * Gets TrackInfo.empty() rather than null when tags cannot be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
