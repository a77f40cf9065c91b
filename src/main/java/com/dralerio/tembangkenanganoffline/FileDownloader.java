/*
 * Downloads one file per request on the IntentService worker thread and reports each step as a
 * local broadcast whose action is BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. A cancel request stores its timestamp per uri in onStartCommand, before it
 * reaches the queue, and the copy loop reads that map between chunks. A download that fails or is
 * cancelled deletes its partial file. Without OVERWRITE, an existing target file is reported as
 * downloaded and no request is made.
 */
package com.dralerio.tembangkenanganoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on its worker thread, and
 * reports through local broadcasts that echo the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...). A CANCEL request stops the downloads of
 * its uri that were requested before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.dralerio.tembangkenanganoffline.FileDownloader.action.CANCEL";

    static final String BROADCAST_PREFIX = "com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.";
    static final String EXTRA_ACCEPT_HEADER = "com.dralerio.tembangkenanganoffline.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dralerio.tembangkenanganoffline.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.dralerio.tembangkenanganoffline.extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = "com.dralerio.tembangkenanganoffline.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.dralerio.tembangkenanganoffline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.dralerio.tembangkenanganoffline.extra.TOTAL_BYTES";

    /** Time of the latest CANCEL request for each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here on the main thread, as the download it cancels may be running on the worker.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same uri replaces the stored time. A missing TIMESTAMP extra
            // stores 0, which stops only those requests whose own timestamp is 0 or missing.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
        }
        // The cancel intent still goes through the queue, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing file counts as done, so no DOWNLOADING is sent for it either.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            send(reply(intent), "DOWNLOADED");
            return;
        }
        send(reply(intent), "DOWNLOADING");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The request is made here. Connection failures throw IOException, and the catch below
            // turns them into the ERROR message.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error = "Unacceptable content type " + type;
            } else {
                cancelled = copy(intent, connection, file);
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Removing the partial file keeps the exists() check above from later reporting it as
        // downloaded.
        if (error != null || cancelled) {
            file.delete();
        }
        if (cancelled) {
            send(reply(intent), "CANCELLED");
        } else if (error != null) {
            Intent reply = reply(intent);
            reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
            send(reply, "ERROR");
        } else {
            send(reply(intent), "DOWNLOADED");
        }
    }

    /**
     * Writes the response body to file, broadcasting PROGRESS at most once a second.
     * Returns true when a CANCEL stopped it.
     */
    private boolean copy(Intent intent, HttpURLConnection connection, File file) throws IOException {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
        long total = connection.getContentLengthLong();
        long done = 0;
        // Starting at 0 makes the first chunk always broadcast PROGRESS, since the current time
        // minus 0 exceeds 1000.
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        // Both streams are closed on every exit, including the cancel return, before the caller
        // deletes the file.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                Long cancelled = cancelTimes.get(uri);
                // A cancel at or after the request's time stops it. With the request at 5000, a
                // cancel at 5000 stops it and a cancel at 4999 does not.
                if (cancelled != null && cancelled >= requested) {
                    return true;
                }
                out.write(buffer, 0, count);
                done += count;
                if (System.currentTimeMillis() - lastProgress >= 1000) {
                    lastProgress = System.currentTimeMillis();
                    Intent progress = reply(intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    send(progress, "PROGRESS");
                }
            }
        }
        return false;
    }

    /** A broadcast carrying the request's extras. */
    private Intent reply(Intent request) {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes with the broadcast, so receivers can tell which download
        // it concerns from FROM_URI and TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent, String action) {
        intent.setAction(BROADCAST_PREFIX + action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
