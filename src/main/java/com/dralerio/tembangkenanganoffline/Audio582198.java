/*
 * Drives one audio playlist screen. It builds or loads the playlist, binds to a playback service
 * and a cache service, and mirrors their state in a seek bar, time labels, a title and the
 * play/pause, shuffle and repeat controls. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it. Playback state arrives through the service
 * connection callback and through state, position and title broadcasts, which are ignored unless
 * the service holds this playlist. Context menu actions set ringtones after permission checks,
 * drive cache downloads, and open a two-stage track info dialog.
 */
package com.dralerio.tembangkenanganoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the bottom toolbar buttons and also the track click and
 * context menu listener for the list rows, so onClick, onTrackSelected and
 * onCreateTrackContextMenu all run here.
 */
public class Audio582198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    // Activity instance state keys
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key under which the AudioItem whose info is being fetched is saved as a Parcelable. If
     * onCreate finds it, a fetch was in progress, and the playlist load is then asked for a
     * maximum age of 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Saves lastBadHtml, so a stream URL that already failed is not fetched again after the
     * activity is recreated.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved only while the dialog is showing,
     * and onPrepareDialog restores it.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Saved so that a refresh progress request made before the options menu exists still takes
     * effect after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it true only for expandable
     * playlists.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Title text. onCreate restores it through setTrackTitle, so the label and statusText match
     * before the service connects.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * With PLAYLIST_QUALIFIER this forms the asset folder "Audio582198/playlist_1", used when
     * expanding the playlist and as the fallback folder for opening asset tracks.
     */
    private static final String PLAYLIST_RES_NAME = "Audio582198";
    private static final String PLAYLIST_QUALIFIER = "playlist_1";

    // Ringtone request codes
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * These three values also serve as the permission request codes, so onRequestPermissionsResult
     * can tell which sound type was waiting for storage permission.
     */
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds the dialogs and
     * onPrepareDialog fills them.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Set to -1 when no set-as request is waiting. It is set with pendingTrackIndex before any
     * permission prompt and reset to -1 when the prompt is refused, cancelled or completed.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    /**
     * Initial tint, replaced by applyThemeColors at the end of onCreate and again when the toolbar
     * swatch is ready. The controls and the active shuffle and repeat indicators use it.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Taken from the binder in onServiceConnected. It is null before binding and after onDestroy,
     * so almost every use below checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connection. bindPending is set when bindService is called. Together
     * they stop onStart and playTrackAt from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Switches for the context menu actions. All start true, and nothing shown here changes them.
     */
    private boolean showRingtoneItems = true;
    private boolean showNotificationItems = true;
    private boolean showAlarmItems = true;
    private boolean showShareContextItem = true;
    private boolean showShareAction = true;
    private Playlist playlist;
    /**
     * Toggled by the blink runnable. While it is false, the next run hides the current-time label.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks run on
     * that thread and may touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is used by whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and a service, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static boolean sFirstLaunch = true;

    // Track info stuff
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * These fields hold the info dialog's text. showTrackInfo fills them, onPrepareDialog displays
     * them, and onSaveInstanceState keeps them so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog is fetching. onPrepareDialog reads it, and it is
     * cleared when a result arrives, the asset cannot be opened, or the dialog is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Holds whichever of the three info task kinds was started, so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    InfoLoadTask infoTask;
    /**
     * Last stream URL for which the live stream task reported error code -3 or -1. It is written
     * from the task's error callback and read in onPrepareDialog; volatile makes the latest write
     * visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track arrays describe a playlist that the playlist manager service
     * must expand, rather than one built inline in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and set back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Static, so all instances of this activity share one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // user interface stuff
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * Copy of the text last passed to setTrackTitle. Several branches compare it with the no_track
     * string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh item has been removed.
     * updateRefreshAction then defers the progress display through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the menu item exists. onCreateOptionsMenu acts
     * on it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
     * resets it. onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not resolved yet. onCreate looks the id up once, and the share fallbacks use it for
     * the app name.
     */
    int appNameResId = -1;

    private AudioCacheService audioCacheService;

    /**
     * Set true right after bindService in onStart, as well as on connection, so onStart does not
     * bind again and onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * The running reconciliation task. It is started on each cache service connection and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheInterface cacheWatcher;

    // makes the current time text blink by hiding and then showing it
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the label's visibility, so repeated runs make it alternate between
            // hidden and shown. stopBlinking forces it visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Receives the AudioService binder after onStart or playTrackAt calls bindService, then
     * reconciles this screen's playlist with whatever the service is already playing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // the service runs in our own process, so we can get the service object directly from the binder
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // refreshTrackUi shows the service's track only when the service already holds this
            // playlist; otherwise it resets the display to the no_track state.
            refreshTrackUi();

            // A service that is paused on this playlist shows a blinking time, the same as in the
            // Paused broadcast case.
            if (audioService != null) {
                // if we're paused on this playlist, start the blinking
                if (isCurrentPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // There are three cases. If the service has no tracks, this playlist becomes its
            // playlist. If it holds the same list, the activity adopts the service's instance so
            // both share one current index and state. If it holds another list, that list is left
            // playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no current playlist, so make this one current
                    audioService.setPlaylist(playlist);
                    // Playback of this playlist starts at offset 0 with auto-resume off. The same
                    // reset follows every setPlaylist call in this class.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    // the service already holds this playlist, so switch over to its copy
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is switched to the service's instance so that row highlighting
                    // follows the index the service moves.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // else the service has a different playlist, so let it keep that one

                if (autoPlayTrack >= 0) {
                    // caller specified a track to play
                    playTrackAt(autoPlayTrack);
                    // Both flags are cleared so refreshAdapter does not start the same track a
                    // second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no index requested, a pending auto-play starts the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn once the service is known, because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, and onStop still
            // decides about unbinding.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder. Each connection starts a fresh CacheSyncTask over
     * this screen's playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // The file selection and merge both finish before the sync task starts, so the task
            // reads item records only after these two calls.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio582198_cache.dat");

            // A new task is created for each connection, because an AsyncTask instance can execute
            // only once. The activity field must be set before execute, since doInBackground reads
            // everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio582198.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Polls the service once a second while it plays. Each run reposts itself on the seek bar only
     * if the service still reports playing, so a pause or stop ends the loop until refreshTrackUi
     * posts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // make sure we actually have a seek bar
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // When the service has no position it reports -1. That raw value is passed to
                    // the bar while the label is reset to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // if we're not playing now, don't continue updating progress
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's result and error actions, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager service's replies to load, expand and save requests. The new
     * playlist is read from the static slot on Audio582198_PlaylistManager, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made against the old playlist field, before it is replaced. It
                // is true only with a service whose list is missing or is this same list.
                boolean needNewPlaylist = false;
                if (audioService != null) {
                    // replace the service's playlist only if it has none or holds this one
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) {
                        needNewPlaylist = true;
                    }
                }

                // The modes are read before the swap, so the new playlist inherits the shuffle and
                // repeat choices currently in effect.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio582198_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlistChanged runs before the adapter refresh, so the service's current
                    // track and state are carried into the new list before its rows are drawn.
                    playlistChanged(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the applied modes, is sent back through
                    // the playlist manager's save request.
                    savePlaylist();

                    // needNewPlaylist can only be true when audioService was non-null above, so
                    // this call has a service to use.
                    if (needNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshTrackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt by expanding the resource
                // arrays. The manager later replies with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here (the expand request
                // already asked the manager to save) and the track UI is not refreshed.
                boolean needNewPlaylist = false;
                if (audioService != null) {
                    // replace the service's playlist only if it has none or holds this one
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) {
                        needNewPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio582198_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistChanged(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager had no playlist, so the progress started by
                // expandPlaylist always ends with this reply.
                stopRefreshAnimation();
            } else if ("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING has an effect: it ends the refresh progress.
                String statusString = intent.getStringExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is shared, so its broadcasts also cover other playlists. Dropping those
            // keeps this screen from showing another list's track or progress.
            if (!isCurrentPlaylistActive()) {
                // the broadcast concerns some other playlist, so ignore it
                return;
            }

            if ("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.STATE");
                intent.getIntExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While preparing, the service's title is shown, the pause button appears,
                    // blinking stops, and progress goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked only if it currently shows something other than the
                    // no_track text, so a no_track message survives a stop.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshTrackUi rereads the duration and position and restarts the
                    // once-a-second seek updater.
                    case Playing:
                        refreshTrackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause keeps the position on screen and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, because row highlighting depends on the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // redraw the list--the current item may have changed state
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Handles jumps reported by the service, such as seeks, which arrive between the
                // seek updater's ticks.
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.dralerio.tembangkenanganoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track. Non-empty text is blanked while the
                // service is stopped, unless the title currently reads no_track, which matches the
                // Stopped case above.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. maxAgeMillis is passed
     * through: 86400000 ms (24 hours) normally, or 0 from onCreate when track info is showing or
     * being fetched. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // ask the playlist manager to load the saved playlist file
        Intent intent  = new Intent("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.action.LOAD", null, this, Audio582198_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", "Audio582198_playlist.json");
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only when the cache service is bound, the record has a non-empty file name, and a file
     * exists at the path the service gives for the uri. The file name is checked but not used to
     * build the path.
     */
    private boolean cachedFileExists(String fileName, String uri) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Reconciles the cache records of this playlist's items with the files on disk and the player
     * state, off the UI thread. onPostExecute redraws the list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio582198 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            // Without a playlist or a bound cache service nothing is checked, and the task reports
            // no change.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Connectivity is read once per run. Wi-Fi decides whether a downloaded mark is
                // kept, and any connection decides whether queued items start downloading.
                boolean wifiAvailable = NetworkUtils.isWifiConnected();
                boolean connected = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    // When another list is playing, an empty item is compared instead of the
                    // service's current item.
                    boolean isCurrentPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // while this playlist is playing, its current item is in use
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled, for example by onStop, and
                    // returns whatever was changed so far.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(current);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded mark is kept only with Wi-Fi and an existing file;
                                // otherwise it is cleared and the pass counts as a change.
                                if (cacheItem.downloaded) {
                                    // Items marked downloaded keep that mark only while Wi-Fi is
                                    // available and the file exists.
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName, uri))) {
                                        // marked as downloaded but there's no downloaded file
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag becomes the
                                    // flag when Wi-Fi is up and the file exists, and is reset to
                                    // NONE otherwise. Both outcomes count as a change.
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName, uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        // marked as downloaded but there's no downloaded file
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // This is read from the record fetched before the updates above,
                                // so a state changed earlier in this pass is not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download starts only for downloadable items that are
                                // not live streams, and only when some connection is available.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    // queued and we have a connection, so download it
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // not the current track, but still marked as playing or streaming
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // set the current track's state from the player's state
                                CacheItem.CacheState newState;
                                // The current track's state follows the player. Playing a stream
                                // gives STREAMING, playing anything else gives PLAYING, and paused
                                // gives PAUSED. Any other player state skips to the next item
                                // without touching the record.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded-mark reconciliation runs.
                    // Queued items and stale playing states are left unchanged.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName, uri)) {
                                        // The mark is still valid, so this item counts as
                                        // unchanged.
                                        continue;
                                    }
                                    // marked as downloaded but there's no downloaded file
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName, uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the two corrections above, so every
                                // item handled here counts as a change.
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            if (!isCancelled()) {
                // The list is redrawn only when some record changed and the view still exists.
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * Always yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons and list, and restores
     * dialog and refresh state. It then re-attaches to a running playlist manager request, starts
     * loading a saved expandable playlist, or builds a fixed playlist directly from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio582198_activity_title);

        boolean gettingTrackInfo = false;

        // inflate our custom layout containing the bottom toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID, the inflated root keeps the id from its own layout file instead of taking
        // one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every toolbar button uses this activity as its listener, and onClick dispatches on the
        // view id. Play and pause are cached in fields because updatePlayPauseButtons toggles
        // their visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // get our playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because the scroll position is saved and restored
        // through it.
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNames.getNameResId(this);
        }

        // Restores the info dialog fields and refresh flags. A saved pendingInfoItem marks a fetch
        // in progress, and that later makes the playlist load ask for a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title label shows the saved text before the service connects and refreshTrackUi
            // replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY, false);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE, false);
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start. After recreation the intent is the
        // same, and the track must not start again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // if a previous instance of us started loading or expanding the playlist, re-attach to that request
        if (Audio582198_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Both flags receive the same value from one check.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio582198_track_types, R.array.Audio582198_track_files);
            }
            if (Audio582198_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet, so this only sets startProgressWhenReady
                // for onCreateOptionsMenu.
                updateRefreshAction();
            }
        } else {
            // The expandable check looks only at the resource arrays, so it gives the same answer
            // on every launch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio582198_track_types, R.array.Audio582198_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // start a service to load the saved list
                long maxAge =  !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // build the playlist for the adapter directly from the track arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio582198/playlist_1";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio582198_track_files, R.array.Audio582198_track_titles,
                        R.array.Audio582198_track_descriptions, R.array.Audio582198_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // Records which activity owns the playlist, the same as in expandPlaylist.
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Creates the adapter and, if a service is already bound, may start the requested
                // track.
                refreshAdapter();
            }
        }

        // make hardware volume buttons set play volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text color is known yet, so the accent is taken from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback and cache services and registers the three receivers. Every step is
     * guarded by a flag or a null field, so a repeated onStart without onStop does not bind or
     * register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get player type to use
        playerType = PodcastPreferences.getPlayerType(this);

        // start and bind to the media service
        if (!serviceBound && !bindPending) {
            // Marked before binding, so a second call before the connection arrives does not bind
            // again.
            bindPending = true;
            Intent intent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.START", null, this, AudioService.class);
            // The start action and player type 0 go with the bind, because BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The flag is set right away, not on connection, so onStop unbinds even if the
            // connection has not arrived yet.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // onStop unregisters each receiver and nulls it, so every start registers a fresh one
        // exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // receive the service's broadcasts
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // receiver for results of setting a track as a ringtone, notification sound, or alarm sound
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for the playlist manager's load, expand, save and error replies, including those
        // for requests made by an earlier instance.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // This often runs before the service connects, which shows the no_track state until
        // onServiceConnected refreshes the UI again.
        refreshTrackUi();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Persists an expandable playlist, cancels the cache sync, unbinds both services, unregisters
     * the receivers, drops cached view references and ends refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save request is issued while the manager is already saving or expanding, because it
        // will write the file itself.
        if (playlistExpandable) {
            if (Audio582198_PlaylistManager.isSavingOrExpanding(this)) {
                // nothing to do here
            } else {
                savePlaylist();
            }
        }

        // The task is cancelled before the cache service is unbound, because it calls the service
        // from its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is also undone.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that setTrackTitle and refreshTrackUi look the views up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch so its callback cannot open dialogs on a destroyed activity, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio582198_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background color of -1 means none was given, so the control bar keeps its color while the
     * text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called once per id until removeDialog is used. The progress dialog is always removed when
     * finished, so each info request builds a new one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // inflate our custom layout
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismissing the dialog either way clears the flag, so a later
                                // recreation does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request starts
                // fresh. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True for a non-null URL that differs from the last failed one. A null URL always gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when a service is bound and the playlist it holds is the same list as this
     * screen's.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    // show/hide metadata (progress, title) based on player state
    private void refreshTrackUi() {
        // The seek bar is looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            // no seek bar, so there's nothing for us to do here
            return;
        }

        // If the service is not playing this playlist, every control shows the idle state and the
        // rows are redrawn without a highlight.
        if (audioService == null || !isCurrentPlaylistActive()) {
            // we're not playing this playlist, so reset the display
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Seeking is allowed only while the service holds this playlist.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service's title replaces the label only when no label has been found yet, no
                // text is set, or it shows no_track. Error or blank texts set by broadcasts are
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The duration is read again for the label, and -1 is shown as 0:00.
                duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // now start seek updater to change progress bar as track plays
                if (audioService.isPlaying()) {
                    // The first poll runs a second from now, and the seek updater keeps
                    // rescheduling itself while playing.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on every refresh and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the user's drags seek. Calls to setProgress from the seek updater and
                    // broadcasts report fromUser false and are ignored here.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            // The label follows the drag even when the seek itself is skipped
                            // because another list is playing.
                            audioService.seekTo(progress);
                        }
                        // tell our user where we are
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            // adjust controls
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The view is found on first use and cached. If the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the label view cannot be found, so the no_track comparisons
     * elsewhere still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Zeroes the bar and the current time label but leaves the total time and the title as they
     * are.
     */
    private void resetProgressDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Passing true shows pause and hides play only when the service holds this playlist. In every
     * other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean actuallyPlaying = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor. Every other mode sets the
     * shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = accentColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and unknown modes use the plain icon in secondaryColor, ONE_TRACK uses the repeat-one
     * icon in accentColor, and ALL_TRACKS uses the plain icon in accentColor. The final filter
     * call sets the tint in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = accentColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a toast message.
     *
     * @param message the message to display
     */
    private void showToast(String message) {
        // One Toast is created on first use and reused for later messages. Null or empty messages
        // show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, stores it under
     * PLAYLIST_MODE, updates the icon and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when its order differs from this playlist's.
                // When both are the same instance, the shuffle above already covered it.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value immediately
        // afterwards.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // tell the service what to do
        if (audioService != null) {
            // The service gets the mode through its setter, while the activity's playlist field is
            // set directly.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Dispatches toolbar clicks by view id. Prev and next move within this playlist locally when
     * the service is playing another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service, even if another list was
                    // playing, and starts at the playlist's current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves the track. Otherwise the playlist's
                // own index moves, and the redraw shows the new selection without starting
                // playback.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // service isn't playing our playlist, so move within the playlist ourselves
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // service isn't playing our playlist, so move within the playlist ourselves
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * OFF is returned when nothing is stored. valueOf throws for a stored name that is not a
     * RepeatMode. null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored preference wins. Only when it is null does the mode come from the playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        // use the preferred mode, or if there is none, either the current playlist's mode or
        // the default mode
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * SEQUENTIAL is returned when nothing is stored, with the same valueOf and null rules as
     * loadRepeatPref.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        // use the preferred mode, or if there is none, either the current playlist's mode or
        // the default mode
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the first visible row saved by saveScrollPosition from the activity's private
     * preferences, or 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position is NO_POSITION (-1), which is stored as 0
            // so the restore scrolls to the top.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity preferences used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dralerio.tembangkenanganoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the info dialog state, the refresh flags and the title, so onCreate can rebuild the
     * screen as it was.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved only while a fetch is pending. Its presence on restore is what marks a fetch in
        // progress.
        if (pendingInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }

        state.putString(LAST_BAD7_HTML, lastBadHtml);

        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is written below with the other fields.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    /**
     * Acts only for expandable playlists. An EXPANDED status starts a fresh expansion, SAVED
     * reloads the saved file with a 24-hour maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio582198_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshAdapter can restore it later.
        saveScrollPosition();

        retainingConfig = false;
    }

    /**
     * Marks that a non-configuration instance is being retained. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Describes the playlist in the manager's static slot, then sends the resource array ids so
     * the manager service builds the tracks, saves them to the JSON file and replies with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent  = new Intent("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio582198_PlaylistManager.class);

        // describe the playlist to expand from the track arrays
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Yields "Audio582198/playlist_1", the asset folder that holds this playlist's files.
        builder.folder = PLAYLIST_RES_NAME + '/' + PLAYLIST_QUALIFIER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist description must be in the static slot before the service starts, because
        // the manager reads it from there.
        Audio582198_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids travel in the intent. The manager reads the arrays itself.
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio582198_track_files);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio582198_track_titles);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio582198_track_descriptions);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio582198_track_types);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", "Audio582198_playlist.json");
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // show progress on the refresh action while expanding
        updateRefreshAction();
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent saveIntent  = new Intent("com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.action.SAVE", null, this, Audio582198_PlaylistManager.class);

        saveIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", "Audio582198_playlist.json");

        Audio582198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // brings the service's playlist in line with a newly loaded or expanded playlist
    private void playlistChanged(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares the list comparisons that follow.
                Playlist.prepareCompare();
                // If the service already holds this activity's current instance, only the playback
                // state is copied. Otherwise a different list returns early and leaves the service
                // untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if its item is the service's current
                    // item. Otherwise the current item is looked up in the new list with indexOf
                    // and then by uri, so a rebuilt list still finds the track.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries Playing, Paused or Stopped into the new list so its rows show the right
                // highlight.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Once past the early return, the service always switches to the new list, even when
            // it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position and starts any requested track if a service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter receives this activity as its context and as its two listeners.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio582198);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restoring after every refresh keeps the list at the saved row when a loaded or
            // expanded playlist replaces the old one.
            restoreScrollPosition();

            if (playlist != null) {
                if (audioService != null) {
                    // A requested track starts only when the service is stopped, or paused on
                    // another list. If this list is playing or paused, the request is dropped so
                    // it does not interrupt.
                    if (autoPlayTrack >= 0) {
                        boolean differentPlaylist = !playlist.isSameList(audioService.getPlaylist());
                        // A requested track starts only if the service is stopped, or paused on
                        // some other playlist; otherwise it is left for play to pick up.
                        if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                            playTrackAt(autoPlayTrack);
                        }
                        // else leave this track chosen so we can play it when the user presses play
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        boolean differentPlaylist = !playlist.isSameList(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Marks the track current, hands this playlist to the service, starts it at that index, and
     * binds if not yet bound so the UI catches up on connection.
     */
    private void playTrackAt(int newIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // If the adapter has no item at that index, only the playlist's current index changes.
        AudioItem item = adapter != null ? adapter.getItem(newIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // make sure our playlist is in effect
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", newIndex);
                startService(intent);

                // Cleared so the next title update looks the label up again.
                trackTitleView = null;

                // Binding with the play intent lets onServiceConnected refresh the UI. If already
                // bound, the refresh happens now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshTrackUi();
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id selects the action, as set when the menu
     * was built. Any group not listed here goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        int index = item.getItemId();

        // an item id of -1 means we can't get information about the context menu item
        if (index != RecyclerView.NO_POSITION) {
            // These locals are shared by the download cases below.
            AudioItem audioItem;
            Intent cacheIntent;
            int type = item.getGroupId();
            switch (type) {
                case 1:
                    if (showRingtoneItems) {
                        // Setting any system sound needs write-settings access first. Without it,
                        // the user is sent to the system screen and the action resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            ensureStorageAndSetAs(SET_RINGTONE_REQUEST, index);
                        } else {
                            // without this setting, we can't set a ringtone
                            requestWriteSettingsAndSetAs(SET_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItems) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetAs(SET_NOTIFICATION_REQUEST, index);
                        } else {
                            // without this setting, we can't set a notification sound
                            requestWriteSettingsAndSetAs(SET_NOTIFICATION_REQUEST, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItems) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetAs(SET_ALARM_REQUEST, index);
                        } else {
                            // without this setting, we can't set an alarm sound
                            requestWriteSettingsAndSetAs(SET_ALARM_REQUEST, index);
                        }
                    }
                    break;
                // Only the pending item is stored here. Showing the progress dialog calls
                // onPrepareDialog, which starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingInfoItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case 4:
                    if (showShareContextItem) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String text = describeItem(trackItem);
                                // The generic app-name text is used if the description comes back
                                // empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Both groups play the row, the same as a tap on it.
                case 14:
                case 15:
                    // play the track associated with the menu item
                    playTrackAt(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                // Downloads the row and plays it once ready. A PendingIntent carries the play
                // request, with the playlist id, the manager's action prefix and a pending load
                // intent for the saved playlist.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code, so the system does not
                            // reuse an earlier one whose intent has the same action.
                            int requestId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // intent that plays the track once it has been downloaded
                            Intent playIntent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio582198_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio582198_PlaylistManager.createLoadIntent(this, "Audio582198_playlist.json");
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise the download
                                // request is started as a service intent with the same uri and
                                // autoplay data.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    cacheIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without auto-play, again either directly or through a service intent.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling works only while the cache service is bound, because no intent path
                // exists here.
                case 13:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Pause and stop act only on the row that is current in the service's copy of this
                // playlist. Other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current row, the player seeks to 0 and the stored cache value is reset.
                // For any other row only the cache value is reset, which needs a bound cache
                // service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // rewind the current track
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getItemUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            // The list is redrawn only when something was reset.
                            audioCacheService.setItemValue(playlist.getItemUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or, failing that, a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(trackItem.uri);
                            }
                        }
                    }
                    break;

                // Groups not handled here fall through to the superclass, and so do items without
                // a row index.
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }

        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Runs every time a dialog is shown. For the info dialog it fills the views from the trackInfo
     * fields; for the progress dialog it starts the fetch matching the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless a result is being shown and the view was inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        // An empty title shows the track_has_no_title text, so the title row is
                        // never hidden.
                        t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text only when its
                    // value is non-empty. Album, year, trackInfoShoutcast and description follow
                    // the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Only the description branch restores the scroll offset, because the
                            // long text there is what makes the dialog scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the text's height
                                // is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID: {
                // Kept final so the callbacks below show the item this fetch started for, even if
                // pendingInfoItem changes.
                final AudioItem curItem = pendingInfoItem;
                if (curItem != null) {
                    if (curItem.type.isLiveStream()) {
                        // A URL that failed last time skips the network, and the dialog opens with
                        // empty metadata.
                        if (isNewBadHtml(curItem.uri)) {
                            pendingInfoItem = curItem;
                            LiveStreamInfoTask.Listener listener = new LiveStreamInfoTask.Listener() {
                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 mark the URL as failed. Other errors
                                    // leave it eligible for another try.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onMetadataResult(MetadataResult result) {
                                    showTrackInfo(curItem, result, null);
                                }
                            };
                            // The task is stored in infoTask so the progress dialog's cancel
                            // listener can stop it.
                            infoTask = new LiveStreamInfoTask(listener);
                            ((LiveStreamInfoTask) infoTask).execute(new String[]{curItem.uri});
                        } else {
                            showTrackInfo(curItem, MetadataResult.empty(), null);
                        }
                    } else {
                        // Files and assets are read for tags, and both report through the same
                        // callback.
                        pendingInfoItem = curItem;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(curItem, null, info);
                            }
                        };
                        // Assets are opened as file descriptors. openFd throws IOException when
                        // the path is not found.
                        if (curItem.isAsset()) {
                            infoTask = new AssetInfoTask(listener);
                            try {
                                String uri = curItem.uri;
                                // open the asset with openFd, prefixed with the playlist's folder if it has one
                                String folderName = playlist != null ? playlist.folder
                                        : PLAYLIST_RES_NAME + '/' + PLAYLIST_QUALIFIER;
                                // For example, with the fallback folder a uri of "a.mp3" opens
                                // "Audio582198/playlist_1/a.mp3". An empty or null folder leaves
                                // the uri unchanged.
                                if (folderName != null && !"".equals(folderName)) {
                                    uri = folderName + '/' + uri;
                                }
                                ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch(IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared, and
                                // posting to the main thread closes the progress dialog and shows
                                // only what the item itself holds.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @SuppressWarnings("deprecation")
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            // we couldn't read information from this file, so just show what we know
                                            showTrackInfo(curItem, null, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything other than a live stream or an asset is read by uri.
                            infoTask = new FileTrackInfoTask(listener);
                            ((FileTrackInfoTask) infoTask).execute(new String[]{curItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // closed and a toast shown instead.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Audio582198.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds share text inside the listening_to string. For example, title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)". A shareable URL is appended after a space, and a missing
     * title falls back to the uri.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // present. The parts are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    message = title + " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveAlbum) {
                        message += album;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                // The uri is appended only for items whose URL may be shared.
                if (item.isShareableUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // Even an empty message is wrapped in listening_to, so the result is empty only if that
        // string is empty.
        return getString(R.string.listening_to, message);
    }

    /**
     * Builds a row's menu only for a valid index. Each item uses the row as its id and a group id
     * that onContextItemSelected dispatches on.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int row) {
        if (this.playlist != null && this.playlist.isValidIndex(row)) {
            AudioItem trackItem = this.playlist.getItem(row);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the row has an item, because the fetch needs
                // one.
                menu.add(6, row, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only show ringtone item if the device has telephony
            if (showRingtoneItems && isTelephonyAvailable()) {
                menu.add(1, row, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItems) {
                menu.add(2, row, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItems) {
                menu.add(3, row, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareContextItem) {
                menu.add(4, row, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A device without a phone radio cannot use a ringtone. A missing TelephonyManager still
     * counts as available.
     */
    private boolean isTelephonyAvailable() {
        // If there's no phone service on this device, disable any UI that lets the user set a ringtone
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh actions according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is found now, so a progress request deferred by updateRefreshAction can
        // finally expand it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its own items, with the false argument passed through.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // check the current shuffle and repeat menu items
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // SEQUENTIAL checks the off item, and any other mode checks the on item.
                mi = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Cases that set processed to false fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;
        int id = item.getItemId();
        // Reports that there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // The scroll position is saved first, because the expanded playlist's refreshAdapter
            // restores it.
            saveScrollPosition();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // With a service track, the share text is listening_to around the now-playing title,
            // which is skipped when it reads no_track, plus the item's URL if shareable. Otherwise
            // the playlist's current item is described.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isShareableUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                shareText = describeItem(playlist.getCurrentItem());
            }

            // If we still don't have any share text, replace it with something generic
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
            }

            // Compose sharing intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        } else if (id == R.id.repeat_mode_all) {
            // Repeat changes need a playlist; without one the item goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle mode is applied, and the item is still passed to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else {
            processed = false;
        }

        // Unhandled items, and the cases that set processed to false, go to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
     * the info fields and opens the info dialog. result is set for streams, info for files and
     * assets, and both are null when nothing could be read.
     */
    private void showTrackInfo(final AudioItem item, final MetadataResult result, final TrackInfo info) {
        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // A result that is the shared empty instance is treated like no result.
                    if (result != null && result != MetadataResult.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // A stream's song title is shown below the item title, separated by a
                        // blank line.
                        if (result.getSongTitle().length() > 0) {
                            // we have something else to put in the title
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusText;
                        // Any non-zero status counts as online.
                        if (result.status != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        // Current and unique listener counts share one formatted line.
                        String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        // Status, listeners, peak, maximum and bitrate are joined with the
                        // platform line separator.
                        trackInfoShoutcast =
                            statusText
                            + lineSep
                            + listeners
                            + lineSep
                            + peakListeners
                            + lineSep
                            + maxListeners
                            + lineSep
                            + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // artist, album and year come from a file or asset's tags, blank without them
                    trackInfoArtist = info != null ? info.artist : "";
                    // Streams have no tags, so their artist, album and year come out blank.
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    // The description comes from the playlist item, not from the fetched metadata.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs the set-as action once storage permission is granted. Without it, the action is
     * remembered and permission requested, with a rationale dialog first if the platform asks for
     * one.
     */
    private void ensureStorageAndSetAs(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Storage write access is checked before the ringtone service is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            // If the user denied the permission before, a confirm dialog explains the request;
            // only its OK button actually asks.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why we want them to give us permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission; our request code identifies the context
                                        // so onRequestPermissionsResult can finish the job
                                        ActivityCompat.requestPermissions(Audio582198.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // ask the user for permission to write to external storage; our request code
                // identifies the context so onRequestPermissionsResult can finish the job
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held, so the matching sound type starts at once and the
            // pending request is cleared.
            switch (type) {
                case SET_RINGTONE_REQUEST:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Write-settings access is a runtime check only from API 23 (M). Below that it is always
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Remembers the action, then offers the system write-settings screen. It is opened with
     * request code 50 and the action resumes in onActivityResult.
     */
    private void requestWriteSettingsAndSetAs(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Any answer other than OK clears the pending action.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app.
                                intent.setData(Uri.parse("package:com.dralerio.tembangkenanganoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen.
        if (requestCode == 50) {
            // If access was granted, the pending set-as action continues with the storage check.
            // If it was refused, the action is dropped.
            if (canWriteSettings()) {
                // If we were called to complete a set-as-ringtone action,
                // finish completing it now.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The remembered track index is used with the sound type given by the request code, and the
     * pending state is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                // A denied or empty result does nothing further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so try to set the ringtone again
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so try to set the notification sound again
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so try to set the alarm sound again
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared here, so the action runs at most once per permission answer.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Convenience method that displays an OK/Cancel dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share one listener, which tells them apart by the button id. Cancelling by
        // back or touching outside goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClick)
                    .setNegativeButton(android.R.string.cancel, onClick)
                    .setOnCancelListener(onCancel)
                    .create()
                    .show();
    }

    /**
     * Checks that storage is mounted, that a playlist and item exist, that the item is not a live
     * stream and, for ringtones, that telephony exists. It then starts SetRingtoneService with the
     * item, folder and type.
     */
    private void startSetRingtoneService(int index, int type) {
        // The ringtone service needs external storage, so nothing is attempted without it.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only ringtones
                    // are refused.
                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The playlist folder is sent along, so the service can locate asset tracks.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the fully mounted state counts; read-only media does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows expand progress on the refresh item. Without the item yet, it records the request for
     * onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // no refresh action yet, so start the progress once it's ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when no item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Nothing happens if the time label was never found, because stopping without it would leave
     * no view to make visible.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A negative position is ignored. Any other position plays that row.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        } else {
            // play the track associated with the touched item
            playTrackAt(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The banner loads again into the same container when the superclass signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * With -1, the accent comes from the toolbar theme's primary color. Otherwise the given text
     * color is used. The secondary color is derived from the accent and used for the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int textColor) {
        // If the toolbar theme cannot be resolved, the accent keeps its previous value.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
                accentColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
            }
        } else {
            accentColor = textColor;
        }
        // The secondary color matches the accent unless the toolbar theme supplies a derived one.
        secondaryColor = accentColor;

        // The theme is resolved again here, independently of the branch above.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context ctx = ThemeUtils.createThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(ctx, accentColor);
        }

        // apply highlighting to UI elements in the bottom toolbar
        ImageView iv = (ImageView) findViewById(R.id.play);
        // Playback buttons and labels take the accent. The shuffle and repeat indicators take the
        // secondary color until their update methods tint them again.
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }
}
