/*
 * Plays one Playlist at a time. onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS intents
 * into calls to play, resume, stop and prepare. prepare builds a fresh MediaPlayer for each track,
 * taking a downloaded cache file, a bundled asset or the track's address. The player's callbacks
 * then move the state from Preparing to Playing, advance the list on completion, or stop on error.
 * Each state change is written to the playlist and sent as a local broadcast, and the static
 * instance lets onPlaylistLoaded finish a PLAY request that had to wait for its list.
 */
package com.dralerio.tembangkenanganoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it in-process, hand it
 * their list, send it commands with startService and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped is the starting state and the one stop() returns to; getPosition, getDuration and
     * seekTo touch the player only in Playing or Paused.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dralerio.tembangkenanganoffline.audio.action.";
    private static final String EXTRA_PREFIX = "com.dralerio.tembangkenanganoffline.extra.";
    private static final String BROADCAST_PREFIX = "com.dralerio.tembangkenanganoffline.broadcast.";
    private static final String CHANNEL_ID = "audio_player";

    // The running service, for the managers' static hooks; set and read on the main thread.
    private static AudioService instance;

    /**
     * Where the next track starts, in milliseconds; back to 0 once used.
     */
    int startPosition;

    private Playlist playlist;
    /**
     * getRepeatMode reports this only while no playlist is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set in prepare only when the track plays from its address; isStreaming also checks the
     * state.
     */
    private boolean streaming;
    /**
     * Cleared by setAutoResume(false) for a single play() call, which then sets it back to true.
     */
    private boolean autoResume = true;
    /**
     * Sent as its ordinal in each STATE_CHANGED broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // A cache-and-play request waiting for its list to be loaded.
    private String pendingPlaylistId;
    /**
     * The index to play once the list named by pendingPlaylistId arrives; -1 makes play fall back
     * to the current or first track.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called on a manager's worker thread; plays the track a cache-and-play request waits for
     * when its list is the one loaded.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps instance, the pending fields and the player on the
        // thread that onStartCommand uses.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // Cleared first, so a second delivery of the same list does not restart
                    // playback.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Gets the expanded list. Nothing to do: a service holding a list with its id is handed the
     * expanded one by the screen's next setPlaylist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored so the static onPlaylistLoaded can reach the service; onDestroy clears it only
        // while it still points at this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8 on; the channel must be created before
        // buildNotification uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without a PLAYER_TYPE extra, the first PlayerType is used.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0)];
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Example: the service holds list "a" and a PLAY for "b" carries a load intent.
            // Nothing plays now, and the index waits until onPlaylistLoaded gets "b". Without a
            // load intent or an id, play(index) runs on the list already held.
            if (loadIntent != null && playlistId != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here: have its manager load it, then play in onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a list loaded later will not
                    // start playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE toggles between Playing and Paused; in Preparing or Stopped it does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Paused) {
                resume();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // onCompletion passes AUTOMATIC instead, so the list can tell a user's skip from a
            // finished track.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            // On a non-empty list the resulting current track is always loaded into a new player.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the current or first one when index is not in the list. The
     * paused current track resumes unless setAutoResume(false) came before.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: a PLAY without TRACK_INDEX gives -1; on a list whose current index is 3 that
        // plays track 3, and if the current index is not valid either, track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs all four conditions: auto-resume on, paused, the same index, and a track
        // with the same uri and title there. A list swapped for one with a different track at that
        // index therefore starts afresh.
        if (autoResume && state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && playlist.getItem(index).isSameTrack(currentItem)) {
            resume();
        } else {
            playlist.setCurrentIndex(index);
            prepare(playlist.getItem(index));
        }
        autoResume = true;
    }

    private void prepare(AudioItem item) {
        // The old player is released before a new one is made, so two never play at once.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running while playing with the screen off; it needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A downloaded copy takes precedence over both the asset and the address.
            String cachedPath = getCachedPath(item);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // With a folder, the asset path is folder/uri: folder "songs" and uri "a.mp3" give
                // "songs/a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns; the player keeps its
                // own reference.
                fd.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No TRACK_CHANGED broadcast follows a source that could not be set.
            fail();
            return;
        }
        // Screens learn of the new track and its text before the state becomes Preparing.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        setState(PlaybackState.Preparing);
        // Preparation runs asynchronously, so a slow stream does not block the main thread;
        // onPrepared or onError follows.
        player.prepareAsync();
    }

    /**
     * The file of a downloaded item, or null to play the item itself.
     */
    private String getCachedPath(AudioItem item) {
        // Only the map registered as audio_cache.dat counts; without it, the item plays from its
        // asset or address.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A start position is applied once and then reset, so the next track starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
        // The service goes to the foreground only once playback starts; stop() removes the
        // notification again.
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the list cannot advance, playback ends and the service stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The text is read before stop() clears currentItem, so the message still names the track.
        String text = getNowPlayingText();
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, text));
        broadcast(intent);
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service, but a screen still bound keeps it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState value) {
        state = value;
        if (playlist != null) {
            // The state is mirrored into the shared Playlist, so screens reading the list see it
            // too.
            playlist.playbackState = value;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", value.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType.ordinal());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers whose filters list that category
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playing notification; a tap opens the screen that owns the list.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without an owner class, the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The live list: the screens change its modes and index on this same object.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist value) {
        playlist = value;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * The position in milliseconds, -1 when no track is prepared.
     */
    public int getPosition() {
        // The state guard keeps the player from being queried while it is preparing, released or
        // null.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the track plays from its address rather than an asset or a cached file.
     */
    public boolean isStreaming() {
        // streaming keeps its value from prepare until the next prepare, so the state check hides
        // it after a stop.
        return streaming && state != PlaybackState.Stopped;
    }

    public void seekTo(int millis) {
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
            // POSITION_CHANGED is sent only when a seek was actually made.
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // The mode is also written to the current list, which getRepeatMode prefers; a list set
        // later keeps its own mode.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no list is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean value) {
        autoResume = value;
    }

    /**
     * The title of the track, or its address when it has none; empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty title falls back to the uri: title "" with uri "a.mp3" gives "a.mp3".
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }
}
