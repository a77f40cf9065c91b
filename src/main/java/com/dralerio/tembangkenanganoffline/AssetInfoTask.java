/*
 * Reads a bundled track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the asset's part of its file descriptor and builds a TrackInfo from it. onPostExecute then
 * hands the result to the callback on the main thread.
 */
package com.dralerio.tembangkenanganoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track. Run with execute(assetFileDescriptor); the descriptor
 * is closed after use.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoLoadTask {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out this asset's region of the packed file, so passing
            // the bare descriptor would read from the wrong place.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from reading yields the empty TrackInfo, so
            // the callback still gets a result.
            return TrackInfo.empty();
        } finally {
            FileTrackInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
