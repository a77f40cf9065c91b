package com.dralerio.tembangkenanganoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY, its file at PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one: in its registered map if it has one, otherwise in the
 * map read from the file; then writes the file and broadcasts SAVED or ERROR with the request's
 * extras. Started with startForegroundService, so it goes to the foreground when created.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so holders of it see the new entry at once.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map read here is written back only and never registered.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                } catch (FileNotFoundException e) {
                    // a new file: it gets this entry only
                }
            }
            // Each setter reports a status. downloaded and the path are set first, so a listener
            // told DOWNLOADED finds both in place.
            cache.setDownloaded(key, true);
            cache.setPath(key, intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.PATH"));
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dralerio.tembangkenanganoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
