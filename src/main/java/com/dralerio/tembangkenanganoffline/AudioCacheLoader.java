/*
 * Loads a saved download cache in the background. IntentService runs onHandleIntent on its worker
 * thread, one request at a time. The outcome goes out as a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.dralerio.tembangkenanganoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // The map is registered only after the whole file has been read, so a read that fails
            // partway registers nothing.
            cache.read(in);
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the broadcast to the file and options
        // they asked for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
