/*
 * Does its work on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * item, its asset folder and a RingtoneManager type, and calls setSound only when an item is
 * present and the storage permission is granted. A skipped call, a false result and an IOException
 * all end in the ERROR broadcast. setSound picks the public folder for the type, describes the
 * file for the MediaStore, opens the destination and copies the source into it, and only then sets
 * the new entry as the default for the type.
 */
package com.dralerio.tembangkenanganoffline;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, adds it to the MediaStore and makes it the default ringtone,
 * notification sound or alarm sound; reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Local broadcasts match categories like any intent filter, so a receiver's filter has to
        // list CATEGORY_DEFAULT to get either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        }
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types, exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        // RELATIVE_PATH exists from Android 10 on; older versions need a real file path in the
        // DATA column instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is written through the MediaStore entry itself.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            // mkdirs returns false when the folder already exists, so its result is not used; if
            // the folder is still missing, the FileOutputStream below fails with an IOException.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // Either branch can end here, because insert returns null when the MediaStore refuses the
        // row.
        if (uri == null || out == null) {
            return false;
        }

        // Assets are read under the folder when one is given: folder "a" and uri "b.ogg" open
        // "a/b.ogg", while a null or empty folder opens "b.ogg". Other uris containing "://" are
        // fetched through java.net.URL, and the rest are read as local paths.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read gives -1 at the end and may fill only part of the buffer, so only count bytes
            // are written each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams close even when the copy throws; the IOException still reaches
            // onHandleIntent.
            in.close();
            out.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
