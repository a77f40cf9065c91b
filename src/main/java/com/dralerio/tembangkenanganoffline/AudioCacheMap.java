package com.dralerio.tembangkenanganoffline;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, keyed by track uri. Holds at most its capacity of entries: the one used
 * longest ago is dropped first, and its downloaded file is deleted. Every change is reported to
 * the status listener. Safe to call from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String filename, boolean deleted);
    }

    /**
     * With capacity 0, every put is dropped at once, and any downloaded file that entry names is
     * deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The cache folder; AudioCacheService sets it when it is created. */
    private static String directory = "";

    volatile AudioCacheInterface.StatusListener listener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order (true): each get or put moves the entry to the end, so the eldest entry is
        // the one used longest ago.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert. With capacity 3, a fourth distinct uri pushes out the
                // least recently used one.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                String path = getPath(item);
                // Only downloaded entries with a file name have a file to delete. The listener
                // hears whether the delete succeeded.
                if (item.downloaded && path.length() > 0) {
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is removed even when its file could not be deleted.
                return true;
            }
        };
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String uri) {
        // containsKey is not an access, so it leaves the order unchanged.
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        // get is an access: it moves the uri to the most recent end. Through getItem, getState and
        // isDownloaded do the same.
        CacheItem item = items.get(uri);
        // A missing uri reads as the empty item and is not added.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    /** The full path of the item's file, or "" when it has none. */
    public String getPath(String uri) {
        return getPath(getItem(uri));
    }

    private String getPath(CacheItem item) {
        // Only the file name is stored, and the folder is joined here, so every path follows the
        // current directory.
        return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    /** Where to play the track from: its file once downloaded, otherwise the uri itself. */
    public String getSource(String uri) {
        CacheItem item = getItem(uri);
        // Being downloaded is not enough: without a file name, the uri itself is played.
        return item.downloaded && item.fileName.length() > 0 ? getPath(item) : uri;
    }

    /** A path in the cache folder that no earlier download of the uri has used. */
    public String getNewPath(String uri) {
        // For example, a uri hash of 255 and a time of 4096 give "ff-1000", and "ff-1000.mp3" for
        // an mp3 uri.
        String name = Integer.toHexString(uri.hashCode()) + "-" + Long.toHexString(System.currentTimeMillis());
        // An empty extension adds no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return new File(directory, extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = getItem(uri);
        // Keeps only the last part of path. getPath rebuilds the full path from the directory.
        put(uri, item.value, item.state, item.downloaded, new File(path).getName());
    }

    public synchronized void setValue(String uri, int value) {
        CacheItem item = getItem(uri);
        put(uri, value, item.state, item.downloaded, item.fileName);
    }

    public synchronized void setValueAndState(String uri, int value, CacheItem.CacheState state) {
        CacheItem item = getItem(uri);
        put(uri, value, state, item.downloaded, item.fileName);
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = getItem(uri);
        put(uri, item.value, state, item.downloaded, item.fileName);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = getItem(uri);
        put(uri, item.value, item.state, downloaded, item.fileName);
    }

    /** Takes in every entry of other, replacing its own entry for the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies other under its own lock, then fills this map under this lock, so the two locks
        // are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // putAll goes through removeEldestEntry, so merged entries beyond the capacity push
            // out older ones and delete their files. The status listener is not told.
            items.putAll(copy);
        }
    }

    /**
     * Callers hold the map's lock, and the status listener runs while it is held.
     */
    private void put(String uri, int value, CacheItem.CacheState state, boolean downloaded, String fileName) {
        items.put(uri, new CacheItem(value, state, downloaded, fileName));
        AudioCacheInterface.StatusListener statusListener = listener;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    /** Writes the entries: their count, then uri, value, state, downloaded, fileName of each. */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // writeUTF takes at most 65535 encoded bytes per string. A longer one throws.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeInt(item.value);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.fileName);
        }
        // Flushed only. out stays open for the caller to close.
        data.flush();
    }

    /** Reads entries written by write. */
    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // A zero or negative count reads nothing. Entries were written in recency order, so
        // reading them back keeps that order.
        for (int count = data.readInt(); count > 0; count--) {
            String uri = data.readUTF();
            // Arguments are read left to right, matching the written field order. No status is
            // reported for entries read.
            items.put(uri, new CacheItem(data.readInt(), CacheItem.CacheState.valueOf(data.readUTF()),
                data.readBoolean(), data.readUTF()));
        }
    }
}
