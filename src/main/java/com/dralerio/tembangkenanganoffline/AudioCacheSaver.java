package com.dralerio.tembangkenanganoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that app-private file and broadcasts
 * SAVED or ERROR with the request's extras. Started with startForegroundService, so it goes to the
 * foreground when created.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, ahead of any work, because a service started with
        // startForegroundService must go to the foreground promptly.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        // Opening the file empties it, so a failed write can leave it shorter than before.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            AudioCacheService.getCache(filename).write(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dralerio.tembangkenanganoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries all the request's extras, so a receiver can tell which request this answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The notification of the services that write cache files, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_AUDIO_CACHE)
            .setContentTitle(context.getString(R.string.app_name))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }
}
