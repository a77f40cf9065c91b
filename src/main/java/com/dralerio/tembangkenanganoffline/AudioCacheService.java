/*
 * Android service that owns the in-memory audio cache map for the selected cache file, downloads
 * audio items into it, and loads, saves and merges cache files through helper services, reporting
 * each outcome as a local broadcast. Requests arrive as start intents handled in onStartCommand or
 * as direct calls through the binder from onBind, which wraps this service. The helpers answer
 * through four broadcast receivers registered in onCreate, and these update currentCache and the
 * bookkeeping fields. Helper intents carry only file names, so a static registry maps each name to
 * its map. Downloads put the service in the foreground, counted by activeDownloads; when the count
 * returns to zero it saves the cache if it changed and leaves the foreground.
 */
package com.dralerio.tembangkenanganoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheInterface {
    /**
     * AudioCacheService
     *
     * Keeps the audio cache maps, downloads cache items
     * and loads and saves the cache files.
     */

    //
    // Public constant values
    //

    public static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * The same channel id creates the NotificationChannel in onCreate on Android O and later and
     * builds the progress notification in getNotificationBuilder, so the two must stay equal.
     */
    public static final String CHANNEL_AUDIO_CACHE = "audio_cache";

    //
    // Broadcast Intent Names
    //

    public static final String BROADCAST_DOWNLOADING = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.ERROR";
    /**
     * Sent by statusForwarder on every item state change, with EXTRA_STATUS holding the CacheState
     * enum name and EXTRA_FILE holding the item URI.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.dralerio.tembangkenanganoffline.AudioCache.broadcast.STATUS_CHANGE";

    //
    // Broadcast Intent Extras
    //

    public static final String EXTRA_FILENAME = "com.dralerio.tembangkenanganoffline.extra.FILENAME";
    /**
     * EXTRA_FROM_URI is the remote URI, which also serves as the item key in the cache maps;
     * EXTRA_TO_PATH is the local file path the item is or will be stored at.
     */
    public static final String EXTRA_FROM_URI = "com.dralerio.tembangkenanganoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dralerio.tembangkenanganoffline.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.dralerio.tembangkenanganoffline.extra.STATUS";

    /**
     * EXTRA_ERROR_MESSAGE is set only by broadcastErrorMessage and by downloader errors that carry
     * text; plain broadcastError sends EXTRA_FILE as an empty string and no message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.dralerio.tembangkenanganoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.dralerio.tembangkenanganoffline.extra.FILE";

    //
    // Actions
    //

    public static final String ACTION_START = "com.dralerio.tembangkenanganoffline.AudioCache.action.START";

    /**
     * Load optional filename, defaults to the current file.
     */

    public static final String ACTION_LOAD_CACHE = "com.dralerio.tembangkenanganoffline.AudioCache.action.LOAD_CACHE";

    /**
     * Optional filename could be empty (defaults to the current file)
     *
     */
    public static final String ACTION_SAVE_CACHE = "com.dralerio.tembangkenanganoffline.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_SET_ITEM = "com.dralerio.tembangkenanganoffline.AudioCache.action.SET_ITEM";

    /**
     * ACTION_DOWNLOAD reads EXTRA_FROM_URI plus optional OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT
     * extras; ACTION_DELETE reads only EXTRA_FROM_URI.
     */
    public static final String ACTION_DOWNLOAD = "com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dralerio.tembangkenanganoffline.AudioCache.action.DELETE";

    /**
     * Static, so it is shared by every instance of the service in the process and survives
     * onDestroy. It is created lazily by registerCache and stays null until the first registration
     * with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, in the
     * constructor, in onCreate and in switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Empty or null names are ignored. ConcurrentHashMap accepts no null values, so a null cache
     * is turned into a removal of that name instead of a put; a second put under the same name
     * replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheRegistry != null) {
                if(cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, and before the first
     * registerCache call, so callers such as switchCache treat null as "not loaded yet".
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * The flag lives in the private preferences file "AudioCacheService" under the key "notfound_"
     * plus the file name; it defaults to false, so a file is assumed to exist until markNotFound
     * records otherwise.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean not_found = false;
        if(filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null) {
                not_found = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return not_found;
    }

    /**
     * The flag is never cleared in this service, so once a file is marked, mergeFile skips it for
     * good. apply writes to disk asynchronously, but the in-memory preferences already return true
     * to the next isNotFound call.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Incremented once per started download in promoteToForeground and decremented once per
     * finished, cancelled or failed download; the decrementing code clamps it at zero and leaves
     * the foreground when it gets there.
     */
    private int activeDownloads;

    /**
     * Name of the cache file backing currentCache; an empty string means no file is selected, in
     * which case selectFile merges the unnamed map into the first file chosen.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save finishes; the saver receiver loads it after any save
     * outcome, and loadFile clears it when it starts that same file.
     */
    private String queuedFileName = "";
    /**
     * Name of the file the loader is working on, used by loadFile to avoid starting a second load
     * of the same file; the loader receiver resets it to an empty string when the load ends.
     */
    private String loadingFileName;
    /**
     * Name of the file the saver is writing; startSaver skips a request for the same name, and the
     * saver receiver ignores results for any other name and resets this to an empty string.
     */
    private String savingFileName;

    /**
     * Each receiver is non-null only between onCreate and onDestroy, which lets both methods tell
     * whether it is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every broadcast helper and statusForwarder send through it, so they must
     * not run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URIs with a download in flight; null stands for the empty set, and each removal site resets
     * it to null once it empties, so checks must handle null as well as contains.
     */
    private Set<String> pendingDownloads;

    /**
     * Millisecond timestamps from System.currentTimeMillis. Both start at zero, so a fresh service
     * counts as unchanged until a status change or a load sets lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Map for currentFileName. Created in the constructor, may be replaced in onCreate,
     * switchCache and the merge path, and is null after onDestroy, which is why the accessors
     * check it.
     */
    private AudioCacheMap currentCache;

    private AudioCacheInterface.StatusListener listener;

    /**
     * Turns delete results reported by an AudioCacheMap into a DELETED broadcast, or into an error
     * broadcast whose message names the file that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String uri, String filename, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(uri, filename);
                } else {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                }
            }
        };

    /**
     * Attached as the listener of every map made current; each state change stamps lastChangeTime,
     * which marks the cache as changed for isChangedSinceSave, then broadcasts STATUS_CHANGE and
     * passes the change on to listener if one is set.
     */
    private AudioCacheInterface.StatusListener statusForwarder =
        new AudioCacheInterface.StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILE, uri);
                broadcastManager.sendBroadcast(intent);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }

            }
        };

    /**
     * Field initialisers run before this body, so deleteListener is already set when the first map
     * is built. This map has no status listener until onCreate attaches statusForwarder.
     */
    public AudioCacheService() {
        super();
        activeDownloads = 0;
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkUtils gets this context so that its isConnected checks in downloadItem and
        // deleteCache can work.
        NetworkUtils.setContext(this);
        // Cache files go under the app's private files directory in "audio_cache"; downloadItem
        // creates the directory reported by currentCache.getDirectory with mkdirs before each
        // download.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; low importance with lights, vibration
        // and badge off keeps progress updates quiet, and VISIBILITY_SECRET hides them on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(CHANNEL_AUDIO_CACHE, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The constructor normally leaves a usable map here; it is replaced only when it is null
        // or the shared AudioCacheMap.EMPTY instance, so items already in the map are kept.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Wiring statusForwarder here means changes made before onCreate never reach
        // lastChangeTime or the STATUS_CHANGE broadcast.
        currentCache.listener = statusForwarder;

        // FileDownloaderReceiver
        if (downloaderReceiver == null) {
            // Results from FileDownloader; all five actions are handled by FileDownloaderReceiver
            // below. The null checks around each registration let a repeated onCreate skip
            // receivers that are already registered.
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dralerio.tembangkenanganoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dralerio.tembangkenanganoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh receiver starts with no save in flight, so the duplicate check in
                // startSaver cannot block the first save.
                savingFileName = "";
            }
        }

        // AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise clears any earlier loading name, so loadFile's duplicate check cannot
                // block the first load.
                loadingFileName = "";
            }
        }

        // AudioCacheUpdaterReceiver
        if (updaterReceiver == null) {
            // Results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
            // that belong to a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dralerio.tembangkenanganoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dralerio.tembangkenanganoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // ACTION_START only creates and starts the service; all other actions are compared in
        // turn, and an unknown action does nothing.
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing name falls back to currentFileName; if that is empty too,
                // saveCache reaches startSaver with an empty name and nothing is saved.
                if ((filename == null || filename.length() == 0)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        filename = currentFileName;
                    }
                }

                // check ONLY_IF_CHANGED, if true save only if changed

                boolean only_if_changed = intent.getBooleanExtra("com.dralerio.tembangkenanganoffline.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, a save happens only when lastChangeTime is later than
                // lastSaveTime; without it every request saves, unless a save of the same file is
                // already running.
                if (!only_if_changed || isChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        filename = currentFileName;
                    }
                }

                // Uses the same fallback to currentFileName; the result arrives later through
                // AudioCacheLoaderReceiver, which makes the loaded map current only if the name
                // still matches currentFileName.
                loadFile(filename);

            } else if (action.equals(ACTION_SET_ITEM)) {

            } else if (action.equals(ACTION_DOWNLOAD)) {

                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra("com.dralerio.tembangkenanganoffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", false);

                PendingIntent pi = intent.getParcelableExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT");

                // The return value is dropped here; a request that fails because there is no
                // network produces no broadcast.
                downloadItem(uri, overwrite, autoplay, pi);

            } else if (action.equals(ACTION_DELETE)) {

                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                // The outcome reaches callers only as DELETED or ERROR broadcasts.
                deleteCache(uri);

            }
        }

        // Do not restart the service after termination

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Returning true asks the system to call onRebind instead of onBind when a client binds again
     * while the service is still alive.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        // true if you would like onRebind(Intent) to be called on a subsequent bind.
        return true;
    }

    @Override
    public void onDestroy() {

        // Unregister FileDownloaderReceiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so results from helpers still running, including
            // the save started below, are no longer handled by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister AudioCacheSaverReceiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Unregister AudioCacheLoaderReceiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister AudioCacheUpdaterReceiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save if changed

        saveIfChanged();

        // Detaching both listeners stops the map, which can live on in the registry, from calling
        // back into this destroyed service.
        if (currentCache != null) {
            currentCache.listener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     *  Start AudioCacheLoader for filename unless it
     *  is already being loaded.
     *
     * @param filename
     */
    final void loadFile(String filename) {
        // Skips empty names and a name already being loaded. Example: loadFile("a") twice before
        // the loader answers starts one AudioCacheLoader; once the receiver resets
        // loadingFileName, "a" can be loaded again.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            // A load started by any path satisfies a queued request for the same file, so the
            // saver receiver will not start it a second time.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * The read accessors below all delegate to currentCache and return neutral defaults ("" ,
     * false or CacheItem.empty()) when it is null, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        if(currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final boolean containsItem(String uri) {
        if(currentCache != null) {
            return currentCache.contains(uri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri) {
        if(currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getItemPath(String uri) {
        if(currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    public final String getItemSource(String uri) {
        if(currentCache != null) {
            return currentCache.getSource(uri);
        }
        return "";
    }

    @Override
    public final void setItemValue(String uri, int value) {
        if(currentCache != null) {
            currentCache.setValue(uri, value);
        }
    }

    @Override
    public final void setItemValueAndState(String uri, int value, CacheItem.CacheState state) {
        if(currentCache != null) {
            currentCache.setValueAndState(uri, value, state);
        }
    }

    @Override
    public final void setItemState(String uri, CacheItem.CacheState state) {
        if(currentCache != null) {
            currentCache.setState(uri, state);
        }
    }

    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if(currentCache != null) {
            currentCache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final boolean isDownloaded(String uri) {
        if(currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Start a new download
     */
    public final boolean download(String from_uri) {
        // Plain download with no overwrite and no autoplay; returns the same value as
        // downloadItem.
        return downloadItem(from_uri, false, false, null);
    }

    /**
     * Start a new download
     */
    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Prevent duplicate downloads
        if(isPendingDownload(uri)) {
            // A URI already in pendingDownloads counts as success without starting a second
            // download.
            return true;
        }

        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                // return true if already downloaded
                if (!overwrite && currentCache.isDownloaded(uri)) {
                    // An item flagged downloaded whose file still exists is reported as already in
                    // cache and set to READY; if the file has gone, control falls through and the
                    // item is downloaded again.
                    String to_path = currentCache.getPath(uri);
                    File file = new File(to_path);
                    if(file.exists()) {
                        currentCache.setState(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, to_path);
                        return true;
                    }
                }
                // run the file downloader
                if (NetworkUtils.isConnected()) {
                    // Without a network connection nothing below runs, the item state is left as
                    // it was and the method returns false.
                    currentCache.setState(uri, CacheItem.CacheState.QUEUED);

                    File dir = new File(currentCache.getDirectory());
                    dir.mkdirs();

                    // getNewPath decides the target file; storing it with setPath before the
                    // intent is built makes the path in EXTRA_TO_PATH match what the cache holds.
                    String to_path = currentCache.getNewPath(uri);
                    currentCache.setPath(uri, to_path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri));
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the request and comes back in the
                    // downloader's broadcasts, where FileDownloaderReceiver compares it with
                    // currentFileName to decide which cache file the result belongs to.
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        intent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the already-in-cache check above is skipped.
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.OVERWRITE", false);

                    // Unacceptable mime types
                    ArrayList<String> unacceptable_mimes = new ArrayList<String>();
                    // text/html is rejected so that an HTML page served at the URI is not stored
                    // as audio.
                    unacceptable_mimes.add("text/html");

                    intent.putStringArrayListExtra("com.dralerio.tembangkenanganoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mimes);

                    Notification progressNotification =
                        getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each download raises activeDownloads and calls startForeground with the same
                    // notification id, so several downloads share one notification that PROGRESS
                    // broadcasts update.
                    promoteToForeground(progressNotification);

                    startService(intent);

                    // Added only after the downloader has been started, so a duplicate request is
                    // caught by isPendingDownload from this point on.
                    addPendingDownload(uri);

                    return true;

                }

            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String uri) {
        if(currentCache != null) {
            if(uri != null && uri.length() > 0) {
                // Only items in QUEUED or DOWNLOADING are cancelled; the downloader reports back
                // with a CANCELLED broadcast, and FileDownloaderReceiver then updates state and
                // counters.
                CacheItem.CacheState cache_state = currentCache.getState(uri);
                if ((cache_state == CacheItem.CacheState.QUEUED ||
                    cache_state == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent = new Intent("com.dralerio.tembangkenanganoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCache(String uri) {
        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                // Requires a network connection and the downloaded flag; otherwise false is
                // returned and nothing changes.
                if(NetworkUtils.isConnected() && currentCache.isDownloaded(uri)) {
                    final String path = currentCache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Deletion runs in FileDeleteTask and reports through the callback,
                            // which clears the downloaded flag, sets READY and broadcasts DELETED,
                            // or broadcasts an error naming the path.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        currentCache.setDownloaded(uri, false);
                                        currentCache.setState(uri, CacheItem.CacheState.READY);

                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file that is already gone is just unflagged, with no DELETED
                            // broadcast.
                            currentCache.setDownloaded(uri, false);
                            currentCache.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    // True means the deletion was started or the flags were reset, not that the
                    // file is gone; it is returned even when the stored path is empty and nothing
                    // was done.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Select the file to use
     *
     * @param filename
     */
    public final void selectFile(String filename) {
        // filename must not be null; an empty name does nothing. With currentCache null the save
        // and merge steps are skipped and the file is switched to directly.
        if (filename.length() > 0) {
            if (currentCache != null) {
                // if the target is currently loaded return
                if (filename.equals(currentFileName)) {
                    return;
                }
                // no current file, merge the current cache into the selected one
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // With no file selected yet, items gathered in the unnamed map are merged into
                    // the selected file's map if one is already registered; switchCache does this
                    // because load is true.
                    switchCache(filename, true);
                    return;
                }
                // save current file
                saveCurrentCache();
            }
            // After saveCurrentCache registered and started saving the old map, the map for the
            // new file is fetched or created without merging.
            switchCache(filename, false);
        }
    }

    private void switchCache(String filename, boolean load) {
        // get cache associated with file
        AudioCacheMap cache = getCache(filename);
        // A file with no registered map gets a new empty map that is registered and made current
        // at once, and its stored contents are requested with loadFile.
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.listener = statusForwarder;
            registerCache(filename, currentCache);
            // When the loader answers, AudioCacheLoaderReceiver calls switchCache again with load
            // true; if a different map is registered under this name by then, the entries gathered
            // meanwhile are merged into it.
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.listener = statusForwarder;
            // Merging happens only on request and never when the registered map is already
            // current, since merging a map into itself would gain nothing.
            if (load && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set last in both branches, so currentFileName and currentCache always change together
        // here.
        currentFileName = filename;
    }

    /**
     * Merge the supplied cache file into the current cache.
     */
    public final void mergeFile(String filename) {
        // filename must not be null. Names marked not found and the current file are skipped; the
        // loader is told, through MERGE_AND_DELETE, to fold the file into the current cache and
        // then delete it.
        if (filename.length() > 0) {
            // merge filename with current data
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFileName)) {

                    // Unlike loadFile this does not set loadingFileName, so merge results never
                    // clear or block a normal load.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);

                }
            }
        }
    }

    private boolean isChangedSinceSave() {
        // Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true; the
        // next SAVED broadcast sets lastSaveTime later than 5000 and makes this false again.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            // Saves to currentFileName; if no file is selected, startSaver ignores the request and
            // the changes stay only in memory.
            startSaver(currentFileName, currentCache);
        }
    }

    final boolean isPendingDownload(String uri) {
        // Null-safe for both the set and the URI, so callers need no checks of their own.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            // An ArraySet suits the few downloads expected at once; it is created on first use and
            // reset to null when it empties.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    private void promoteToForeground(Notification progressNotification) {
        activeDownloads += 1;
        // Calling startForeground again with the same id just replaces the notification, so
        // repeated downloads add to the count without adding notifications.
        startForeground(NOTIFICATION_ID, progressNotification);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // A save of the same name already running makes this a no-op; a save of another
                // name may start while the first is still in flight.
                if(!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The cache is registered under the name first, since the saver intent carries
                    // only the file name.
                    registerCache(filename, cache);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    savingFileName = filename;
                    // On Android O and later ContextCompat starts the saver as a foreground
                    // service, which the platform requires to call startForeground shortly after
                    // starting; on older versions it uses startService.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     *  Register and save the current cache.
     */
    private void saveCurrentCache() {
        // Registering before the switch keeps the old map findable by name, so selecting that file
        // again reuses it through getCache instead of loading from disk.
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Write the audio cache file current data for the specified filename
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download; the title and the flags stay fixed, while
        // downloadItem and the PROGRESS handler change only the text and the progress bar.
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an error with an empty EXTRA_FILE and no message, so receivers cannot tell which
        // file or item failed.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String source, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, source);
        broadcastManager.sendBroadcast(intent);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED means the loader has read a file; the map for it is looked up with getCache
            // rather than taken from the intent.
            if("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // load new cache
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.length() > 0) {
                    // Merge path started by mergeFile: the loaded map takes over the current items
                    // and becomes current under currentFileName, and the source file is then
                    // deleted and forgotten.
                    if(intent.getBooleanExtra("com.dralerio.tembangkenanganoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            // A merge of the current file with itself is ignored, and so is a
                            // merge whose map is not registered, leaving merged false and sending
                            // no broadcast.
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap cache = getCache(filename);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.deleteListener = deleteListener;
                                        cache.listener = statusForwarder;
                                        // Items of the old current map are merged into the loaded
                                        // map, which then replaces it and is re-registered under
                                        // currentFileName; with no file selected, registerCache
                                        // ignores the empty name.
                                        if (cache != currentCache && currentCache != null) {
                                            cache.mergeFrom(currentCache);
                                        }
                                        currentCache = cache;
                                        registerCache(currentFileName, currentCache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the source file is expected to be.
                                    File file = getFileStreamPath(filename);
                                    final String fullpath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The result is ignored: the not-found flag set below already
                                        // stops the file being loaded again.
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean deleted) {
                                            }
                                        }).execute(fullpath);
                                    }
                                    // Marking the file not found stops mergeFile from trying it
                                    // again, even if the delete task fails.
                                    markNotFound(AudioCacheService.this, filename);

                                    // remove the file from the cache registry
                                    if(filename != null && filename.length() > 0 && cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        // Stamping lastChangeTime makes the merged contents count as unsaved, so
                        // the next saveIfChanged or ONLY_IF_CHANGED save writes them out.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result is used only while its file is still selected; results for
                        // a file the user has switched away from are dropped.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);

                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service started is reported; cancelled merge loads carry
                // other names and fall through.
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge_and_delete = intent.getBooleanExtra("com.dralerio.tembangkenanganoffline.extra.MERGE_AND_DELETE", false);
                // A merge source that no longer exists is marked not found so it is skipped from
                // then on; a missing file on a normal load is reported as an error instead.
                if(merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // when not found broadcast an error
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.dralerio.tembangkenanganoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors while loading a merge source are dropped; only a failure of the load in
                // loadingFileName is broadcast.
                if(!intent.getBooleanExtra("com.dralerio.tembangkenanganoffline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.dralerio.tembangkenanganoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any name other than savingFileName are ignored; lastSaveTime
                // advances only on a confirmed save, which is what isChangedSinceSave compares
                // against.
                if(filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    // Any saver outcome frees the saver, and a queued file is loaded only now,
                    // after the save has ended.
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.dralerio.tembangkenanganoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.dralerio.tembangkenanganoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName)) {
                    // A failed save leaves lastSaveTime unchanged, so the cache still counts as
                    // changed and the next saveIfChanged tries again.
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // SAVED means the updater has recorded a download in a cache file other than the
            // current one; KEY is the item URI and PATH its local file.
            if("com.dralerio.tembangkenanganoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // broadcast download completed
                String key = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.PATH");
                    // The autoplay intent runs even if the download is not pending here; a
                    // cancelled PendingIntent is ignored.
                    if(intent.getBooleanExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT");
                        if(pi != null) {
                            try {
                                pi.send();
                            } catch(PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Only a download this service still counts as pending releases the pending
                    // entry and one unit of activeDownloads; otherwise just the DOWNLOADED
                    // broadcast is sent.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                            broadcastDownloaded(key, path);
                        }
                        // At zero the service saves if changed and leaves the foreground, removing
                        // the progress notification; the clamp stops extra results from driving
                        // the count negative.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.dralerio.tembangkenanganoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.KEY");
                if(key != null && key.length() > 0) {
                    // Cancelled and failed updates only release the bookkeeping and send no
                    // broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.dralerio.tembangkenanganoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.KEY");
                if(key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * FileDownloaderReceiver
         * <p>
         * Catch completed downloads, add to cache file
         * if not already in file.
         * <p>
         * Update the notification when download is in progress.
         * <p>
         * Leave the foreground when all downloads are done.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // AUDIO_CACHE_FILENAME is the file name put into the request by downloadItem or
            // cancelDownload; a result belongs to the current cache when it matches
            // currentFileName now.
            String cacheFilename = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.AUDIO_CACHE_FILENAME");
            final boolean currentCacheFile = (cacheFilename != null && cacheFilename.equals(currentFileName));
            if ("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    // update cache item to DOWNLOADING state
                    if (currentCacheFile || currentCache.contains(from_uri)) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Results for another file still update currentCache when it happens to
                        // hold the same URI.
                        currentCache.setState(from_uri, CacheItem.CacheState.DOWNLOADING);

                        // Adding here also tracks downloads that were not started by downloadItem,
                        // so their completion is counted too.
                        addPendingDownload(from_uri);

                        broadcastDownloading(from_uri, to_path);
                    }
                }
            }
            if ("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // add file to cache
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    if (currentCacheFile || currentCache.contains(from_uri)) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is what downloadItem's already-in-cache check and
                        // deleteCache test later.
                        currentCache.setDownloaded(from_uri, true);
                        currentCache.setState(from_uri, CacheItem.CacheState.DOWNLOADED);

                        // Start autoplay intent

                        if (intent.getBooleanExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Remove from pending downloads

                        boolean was_pending_download =
                            (currentCacheFile || isPendingDownload(from_uri));
                        // was_pending_download is taken before this removal, because
                        // isPendingDownload would report false afterwards; a current-file result
                        // counts as pending even if the URI was never added.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast for activity to enable UI updates
                        broadcastDownloaded(from_uri, to_path);

                        if(was_pending_download) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // place item into matching cache file
                    if (!currentCacheFile) {
                        // A download made for another cache file is handed to AudioCacheUpdater,
                        // which records it in that file; when the current map does not hold the
                        // URI, the pending entry and the count are released only when the updater
                        // replies.
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFilename != null && !cacheFilename.isEmpty() && from_uri != null && !from_uri.isEmpty() && to_path != null && !to_path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including autoplay ones, are copied before
                                // the keys below, so KEY, PATH and the cache name set next take
                                // precedence.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.KEY", from_uri);
                            updaterIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PATH", to_path);
                            // The updater is started as a foreground service on Android O and
                            // later, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update progress notification

                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    if (currentCacheFile || currentCache.contains(from_uri)) {
                        long progress_bytes = intent.getLongExtra("com.dralerio.tembangkenanganoffline.extra.PROGRESS_BYTES", 0L);
                        long total_bytes = intent.getLongExtra("com.dralerio.tembangkenanganoffline.extra.TOTAL_BYTES", 0L);

                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        if (to_path != null) {
                            // Shows only the file name: for "/x/audio_cache/song.mp3" the last '/'
                            // is at index 14, so the text is "song.mp3"; a path with no separator
                            // is shown whole, and a null path shows an empty text.
                            int pos = to_path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = to_path.lastIndexOf('\\');
                            }
                            filename = to_path;
                            if (pos >= 0) {
                                filename = to_path.substring(pos + 1);
                            }
                        }
                        // Byte counts are narrowed to int for setProgress, and notifying with
                        // NOTIFICATION_ID replaces the foreground notification in place.
                        Notification progressNotification =
                            getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();

                        // change existing notification with same NOTIFICATION_ID
                        notificationManager.notify(NOTIFICATION_ID, progressNotification);
                    }
                }
            } else if ("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    // update cache item to CANCELLED state
                    if (currentCacheFile || currentCache.contains(from_uri)) {
                        // A cancelled item is left with the CANCELLED state, which cancelDownload
                        // does not act on again.
                        currentCache.setState(from_uri, CacheItem.CacheState.CANCELLED);

                        // The pending entry is removed and the count released only for
                        // current-file or pending results, so other cancellations do not lower
                        // activeDownloads.
                        boolean was_pending_download = currentCacheFile || isPendingDownload(from_uri);
                        if (was_pending_download) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.dralerio.tembangkenanganoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    // update cache item to ERROR state
                    if (currentCacheFile || currentCache.contains(from_uri)) {
                        currentCache.setState(from_uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // When there is no text, a general error is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A download error with text is broadcast with the message but without
                            // EXTRA_FILE, so receivers see the message without the failing URI.
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_ERROR);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastManager.sendBroadcast(bintent);
                        } else {
                            broadcastError();
                        }

                        // Same release rule as for CANCELLED, run after the error broadcast so
                        // listeners see the error before the service may save and leave the
                        // foreground.
                        boolean was_pending_download = (currentCacheFile || isPendingDownload(from_uri));

                        if (was_pending_download) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
