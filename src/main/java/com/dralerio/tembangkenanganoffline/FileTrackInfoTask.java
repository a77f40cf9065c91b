/*
 * Reads a track's tags with MediaMetadataRetriever on an AsyncTask worker and hands the TrackInfo
 * to the callback on the main thread. A source that cannot be opened or read yields
 * TrackInfo.empty() instead.
 */
package com.dralerio.tembangkenanganoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, given as a path or a URL. Run with execute(pathOrUrl).
 */
final class FileTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements InfoLoadTask {
    private final InfoCallback callback;

    FileTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A "://" marks a URL, which is opened with an empty header map; anything else is
            // taken as a local file path.
            if (paths[0].contains("://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // This runs after new TrackInfo(retriever) has returned or failed, so the retriever is
            // freed on both paths.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
