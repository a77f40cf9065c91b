package com.dralerio.tembangkenanganoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks. Items keep their resource order, so an index means the same row
 * everywhere; shuffling only changes the play order that advance() and previous() follow.
 */
public class Playlist {
    /**
     * Saved with name() and read back with valueOf(), so renaming a constant makes older saved
     * lists fail to load.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * The saved file holds these names too.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Where a list comes from; the screens build theirs from their resource arrays.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a skip by the user, AUTOMATIC the end of a track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * isSameList() compares this field and nothing else.
     */
    public final String id;
    public final String folder;
    public final String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Kept in resource or file order. Nothing in Playlist adds, removes or reorders items after
     * construction.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex() stores any value unchecked; an out-of-range one
     * makes getCurrentItem() null and advance() start from the first track in play order.
     */
    private int currentIndex = -1;
    // Item indices in shuffled play order; made by shuffle(), or on first use while shuffling.
    private List<Integer> order;

    /**
     * Private: lists come only from PlaylistExpander.build() or PlaylistLoader.readPlaylist().
     */
    private Playlist(String id, String folder, String ownerClassName, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.ownerClassName = ownerClassName;
        this.items = items;
    }

    /**
     * Lists are built on the managers' worker threads: taking the lock that build() publishes
     * under makes their fields visible to this thread before it compares them.
     */
    public static synchronized void prepareCompare() {
    }

    /**
     * True when any row of the arrays is a playlist file to expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Rows past the end of the shorter array are ignored. An unknown type name makes valueOf()
        // throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A playlist row with an empty file name does not count.
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null, not an exception, for any out-of-range index.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test stops "no current track" from matching a query for -1.
        return index != -1 && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicates, the first matching row wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Rows with no uri are skipped, and a null argument never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameList(Playlist other) {
        // Two lists with null ids are never the same list.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /**
     * True when the other list holds the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        // playOrder() may make a new shuffle on either list when its order is missing or no longer
        // fits its size. This check can therefore change both lists' play order.
        if (other == null || other.size() != size() || !playOrder().equals(other.playOrder())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Rows are compared position by position with isSameTrack(), not by uri.
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new play order: the current track first, then the others in random order.
     */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out here and put first below, so a shuffle never moves
            // away from what is playing.
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no valid current track, every index is shuffled and none is put first.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order and returns false when none follows. A manual skip
     * always moves, wrapping at the end; when a track ends, ONE_TRACK stays on it and the end of
     * the list stops unless ALL_TRACKS.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only the end of a track repeats it; a manual skip under ONE_TRACK still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // With no current track, indexOf() gives -1, so next is 0: the first track in play order.
        int next = playOrder.indexOf(currentIndex) + 1;
        if (next == playOrder.size()) {
            // Example: three tracks, at the last one, repeat OFF, track ends. The result is false
            // and currentIndex stays unchanged.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = playOrder.get(next);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> playOrder = playOrder();
        // From the first track, or with no current track (-1 gives -2), this wraps to the last
        // track in play order.
        int previous = playOrder.indexOf(currentIndex) - 1;
        if (previous < 0) {
            previous = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(previous);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Reshuffled when there is no order yet or its size differs from the list's. In
            // SEQUENTIAL mode a stored order is kept but not used.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // A new 0..n-1 list on every call.
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String optText(JSONObject json, String key) {
        // save() leaves out null fields, since put() with a null value removes the key. isNull()
        // is true for a missing key, so those fields come back as null rather than an empty
        // string.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a list: from the resource arrays as they are (fromResources), or expanding the
     * playlist rows into the entries of their .m3u (addTracks, on a manager's worker thread).
     */
    public static class PlaylistExpander {
        public String id;
        public String folder;
        public String ownerClassName;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        // Opens the .m3u files, which are assets under the folder.
        public Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Read without the lock by the is...() checks and written only under it, so cancel() and
         * setState() cannot interleave.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The owner's class name is the playlist id.
         */
        public PlaylistExpander(Context context) {
            // Both id and owner come from the context's class. folder stays null, so .m3u files
            // are read from the asset root until it is set.
            this(context.getClass().getName(), context.getClass().getName());
            // Keeps the application context, so the expander does not hold on to an activity.
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String ownerClassName) {
            this.id = id;
            this.ownerClassName = ownerClassName;
        }

        /**
         * Adds one item per row of the four arrays.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // titles, descriptions and types need at least as many rows as files; extra rows are
            // ignored. Unlike addTracks(), this leaves the state PENDING, which build() accepts.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the rows, each playlist row replaced by the entries of its .m3u; stops between
         * rows once cancelled. A list file that cannot be read fails the expansion: build() then
         * gives null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // Has no effect if cancel() already ran.
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // Cancellation is checked only between rows; a playlist row's .m3u is always read
                // to the end.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addListEntries(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Ignored after a cancel: the state stays CANCELLED, and build() still returns the
                // rows added so far.
                setState(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                // Rows added before the failure stay in items, but build() returns null while
                // FAILED.
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Reads an .m3u: "#EXTINF:seconds,title" names the next entry; http(s) entries are remote
         * files, the others assets in the same folder.
         */
        private void addListEntries(String file, String description) throws IOException {
            // An empty or null folder means the .m3u sits at the asset root.
            String path = folder != null && folder.length() > 0 ? folder + "/" + file : file;
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(path), "UTF-8"));
            try {
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is everything after the first comma: "#EXTINF:215,Artist -
                        // Song" gives "Artist - Song". With no comma, indexOf() is -1 and the
                        // whole line becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Matched case-sensitively; any other line is typed ASSET.
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        items.add(new AudioItem(line, title != null ? title : line, description,
                                remote ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        // A title applies to the next entry only. An entry without #EXTINF uses
                        // its own line as its title.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Synchronized with setState(), so a state change checked before the cancel cannot
         * overwrite it.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * CANCELLED is final: RUNNING, FINISHED and FAILED never replace it.
         */
        private synchronized void setState(PlaylistLoader.LoaderState value) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = value;
            }
        }

        public Playlist build() {
            // Only FAILED gives null; a PENDING or CANCELLED expander still builds from what it
            // has.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // The same lock prepareCompare() takes, so a thread that calls prepareCompare()
            // afterwards sees the new list's fields.
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist(id, folder, ownerClassName,
                        new ArrayList<AudioItem>(items));
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                return playlist;
            }
        }
    }

    /**
     * Reads and writes a list as JSON in app-private storage. open() reads the file and its
     * timestamp, so the age is known before readPlaylist() makes the list.
     */
    public static class PlaylistLoader {
        /**
         * Also used as the states of PlaylistExpander.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Read without a lock; setState() writes under the lock and never leaves CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by a successful open(); readPlaylist() before that throws NullPointerException.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private synchronized void setState(LoaderState value) {
            if (state != LoaderState.CANCELLED) {
                state = value;
            }
        }

        /**
         * Throws FileNotFoundException for a missing file, IOException for an unreadable one.
         */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                // A missing file surfaces here as FileNotFoundException, which is an IOException.
                json = new JSONObject(readText(context.openFileInput(filename)));
                // A file without a timestamp fails the open the same way broken JSON does.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Makes the list of the opened file; once cancelled it stops reading items.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                // Once cancelled, the loop stops and a list of the items read so far is still
                // returned. The state stays CANCELLED, so callers must check isCancelled().
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(optText(entry, "uri"), optText(entry, "title"),
                            optText(entry, "description"),
                            AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = optText(entry, "artist");
                    item.album = optText(entry, "album");
                    item.year = optText(entry, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(optText(json, "id"), optText(json, "folder"),
                        optText(json, "ownerClassName"), items);
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Taken as saved and not checked against the items; an out-of-range value reads as
                // no current item.
                result.currentIndex = json.getInt("currentIndex");
                setState(LoaderState.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Writes the list with the time of saving as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray array = new JSONArray();
                // Needs a loader made with a list; the no-argument constructor leaves playlist
                // null, and this line then throws NullPointerException.
                for (AudioItem item : playlist.items) {
                    // put() with a null value drops the key, so null fields are left out of the
                    // file.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("type", item.type.name()));
                }
                // The same value is kept on the loader, so the caller knows the saved time without
                // reopening the file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                // MODE_PRIVATE replaces any earlier file. If writing fails, the next open() finds
                // no valid JSON and fails.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.FINISHED);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }
    }
}
