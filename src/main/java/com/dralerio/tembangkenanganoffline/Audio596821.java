/*
 * Shows one fixed playlist of audio tracks, drives playback through a bound AudioService and
 * mirrors each track's download state from a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio596821_PlaylistManager to load or expand it,
 * and the manager's broadcasts later replace the `playlist` field. onStart binds both services and
 * registers three local receivers, and onStop saves the expanded list, unbinds and unregisters
 * them, so every service call here is guarded by a null or bound check. The `playlist`,
 * `audioService` and `audioCacheService` fields are the shared state: buttons, the options menu,
 * the track context menu and the receivers all read and change them. Shuffle and repeat modes are
 * stored in shared preferences and pushed into both the local and the service playlist whenever
 * they change.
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
 * The activity is its own track-click listener, context-menu listener and click listener for the
 * player buttons, which is why refreshTrackList passes `this` three times to PlaylistAdapter.
 */
public class Audio596821 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View.OnClickListener {
    private static boolean enabled = true;
    /**
     * A single checker is shared by every instance of this activity; isParentReachable asks it
     * about this activity with the "material" style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * File the playlist manager saves the expanded playlist to and loads it from; savePlaylist,
     * loadPlaylist, expandPlaylist and the cache-and-play load intent all pass this same name.
     */
    private final static String EXPANDED_PLAYLIST_NAME = "Audio596821_playlist.json";
    /**
     * This activity's own cache file, merged into the shared cache file each time the cache
     * service connects.
     */
    private final static String CACHE_NAME = "Audio596821_cache.dat";

    /**
     * Key for the repeat mode in the "AudioActivity" preferences file; the shuffle mode is stored
     * in the same file under a literal key in setShuffleMode and loadSavedShuffleMode.
     */
    final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * This key and the next are written to the activity's own preferences by saveListScroll,
     * alongside the first visible list row.
     */
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    private final static String PREF_PLAYER_STATE = "playerState";

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
     * share actions use that name when there is no track text.
     */
    int defaultTitleRes = -1;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and refreshPlaybackUi and
     * the receivers compare it with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the playlist position of a pending
     * permission request; -1 in both means nothing is pending, and every dialog outcome and
     * permission result sets them back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as translucent white and are replaced by applyThemeColors as soon as
     * onCreate runs.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true when the connection reports the service; serviceBinding is set
     * when bindService is called. Together they keep onStart from binding twice and tell onStop
     * whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set both when binding starts in onStart and when the connection arrives, and cleared on
     * disconnect or in onStop.
     */
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set up in onCreate; refreshTrackList, playTrack and the receivers reach the PlaylistAdapter
     * through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Either
     * onServiceConnected or refreshTrackList plays it, whichever first has both a playlist and a
     * service, and then resets it to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once a playlist and the service are both present. onCreate
     * resets it to false.
     */
    private boolean loadPending;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager instead of built in place; saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a refresh animation requested before that menu item existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Held so the refresh progress can be shown and hidden by expanding and collapsing its action
     * view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription hold what the info dialog shows; all of them
     * are written to the saved state so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is saved in the
     * instance state, and a restored value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    InfoLoadTask trackInfoTask;
    /**
     * URI of the last stream whose metadata request had a bad url or page. The same stream is not
     * queried again until a different URI fails. This value is saved across recreation.
     */
    volatile String lastBadStreamUri;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheInterface cacheStatusListener;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Found lazily with findViewById; onStop clears seekBar and titleView so they are looked up
     * again after a restart.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, titleView;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for this activity and the "material"
        // style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596821_activity_title);
    }

    /**
     * Returns "audio_event"; the lowercase call leaves the literal unchanged.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection to the playback service. On connect it reconciles this activity's playlist with
     * the service's, then plays a pending auto-play or initial track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service instance; the null checks below allow
            // for that reference yielding no service.
            ServiceBinder audioServiceBinder = (ServiceBinder) service;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first, so a paused track already shows its position before
            // the current time starts to blink.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three outcomes: a service with no tracks takes this activity's playlist, a service
            // holding the same list gives its instance to the activity and the adapter so both
            // share one current index, and a service playing a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startPosition is reset and auto-resume is turned off each time this activity
                    // takes over the service's playlist. This is done the same way at every call
                    // site.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit auto-play index takes precedence over a pending load; both are
                // cleared after playing so the start happens once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    loadPending = false;
                } else if (loadPending) {
                    playTrack(0);
                    loadPending = false;
                }
            }

            // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes, which are only reachable once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It points the service at the shared cache file, merges this
     * activity's file into it, then starts a CacheSyncTask to reconcile every playlist item with
     * the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
            cacheBound = true;

            // The shared file is selected first, and this activity's own cache file is then merged
            // into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile(CACHE_NAME);

            // The task reads the activity's fields directly from its background thread, so it is
            // given this activity before it starts.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio596821.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Cleared together with the flag so nothing keeps reporting to a disconnected cache.
            cacheStatusListener = null;
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the controls and list, restores the saved dialog and refresh state, and then
        // either builds the playlist at once or hands loading to the playlist manager service.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596821_activity_title);

        // Setup player UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls come from a ViewStub. With an inflated id of -1 (View.NO_ID) the
        // inflated view keeps the id given in its own layout; if inflating gives nothing, the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet found, and each registers this activity as its
        // click listener.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Setup RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on the adapter's contents, which lets RecyclerView skip
        // re-measuring itself when the data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Setup activity
        if (defaultTitleRes == -1) {
            // Resolved only once, since -1 is the unset marker.
            defaultTitleRes = AppNames.getNameResId(this);
        }

        // True when recreation interrupted a track info fetch; with showingTrackInfo it forces a
        // fresh playlist load below.
        boolean gettingTrackInfo = false;
        // Restores the dialog contents, the last status title and the refresh-action flags saved
        // by onSaveInstanceState; the title view is updated at once so the controls show the old
        // text before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a first creation, so a rotation does not repeat the
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh creation never starts with a pending load; only onServiceConnected and
        // refreshTrackList read and clear this flag.
        loadPending = false;

        // When the manager is idle: an expandable list is loaded from the saved file with a
        // maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day), or with 0 while track info is
        // shown or being fetched; otherwise the playlist is built from the resource arrays and
        // shown at once.
        if (!Audio596821_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio596821_track_types,
                    R.array.Audio596821_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {
                // The non-expandable list is built on the main thread from the file, title,
                // description and type arrays, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio596821/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio596821_track_files,
                        R.array.Audio596821_track_titles,
                        R.array.Audio596821_track_descriptions,
                        R.array.Audio596821_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        } else {
            // While the manager is already loading, the flags are recomputed only on a fresh
            // start, since saved state restored them otherwise; the playlist itself arrives later
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio596821_track_types,
                        R.array.Audio596821_track_files);
            }

            // If the options menu does not exist yet, startRefreshAnimation only records the
            // request and onCreateOptionsMenu starts it.
            if (Audio596821_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);

        // Rotation of the default display at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
        // -1 means no swatch color; the controls then keep their background and only the text and
        // icon colors are reapplied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(titleColor);
    }

    private int swatchColor;

    /**
     * Picks primaryColor from titleColor, or from the toolbar theme when titleColor is -1, and
     * derives accentColor from the theme's secondary color. Primary tints play, pause, previous,
     * next, the title and both time texts; accent tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(final int titleColor) {
        if (titleColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            primaryColor = titleColor;
        }

        // Without a toolbar theme the accent stays equal to the primary color.
        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        // Player controls
        ImageView image = (ImageView) findViewById(R.id.play);
        // Every view is looked up and tinted only if present in the inflated controls.
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the delayed ad load the banner is loaded again into the content ad slot.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
    }

    /**
     * Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
     * modes are checked: SEQUENTIAL checks "off" and any other shuffle mode checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the "off" entry, which is kept when the repeat mode matches none of
                // the cases.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, shows share as an always-visible action with its icon when enabled,
     * and keeps the refresh item only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in refreshMenuItem so start and stop of the animation can
        // expand or collapse its action view; a refresh requested before this point is started
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = false;

        // Items this switch handles set `handled`; anything else goes to the superclass.
        int id = item.getItemId();
        switch (id) {
            // Share text comes from the service when it has a track: "listening to" plus its
            // now-playing text (unless that is the no_track text), then the current item's URI if
            // shareable. For a "Song" text and a shareable URI the result is the listening_to
            // string with "Song", a space and the URI.
            case R.id.share: {
                String songText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        songText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (songText.length() > 0) {
                            songText += " ";
                        }

                        songText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    songText = buildNowPlayingText(track);
                }

                // When nothing else gave text, the app name is shared.
                if (songText.length() == 0) {
                    songText = getString(R.string.listening_to, AppNames.getName(this, defaultTitleRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
                startActivity(sendIntent);

                handled = true;
            }
            break;

            // The list scroll is saved before the playlist is replaced, so refreshTrackList can
            // restore it after the expanded list arrives.
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.goto_current_track: {
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // The repeat entries act only when there is a playlist; otherwise `handled` stays
            // false and the superclass receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // Stop is delivered as a startService intent to the service's class, with the action
            // the service reports.
            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }

                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2: { // track info dialog
                // The view is inflated once per dialog creation and stored so onPrepareDialog can
                // fill the rows each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag here and on cancel keeps onPrepareDialog and
                                // onSaveInstanceState from treating the closed dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: { // get track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next
                // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or starts the info fetch for
        // pendingItem when the progress dialog is prepared.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The title falls back to a placeholder string; artist, album, year, stream status
                // and description rows are each shown with their heading and divider only when the
                // matching field is non-empty, and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View head = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    head = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    head = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    head = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    head = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the view has been laid out
                            // with the new description; trackInfoScrollY is 0 for new info and the
                            // saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Preparing the progress dialog is what starts the fetch. Live streams query the
            // stream's status page, assets are read through a file descriptor, and any other item
            // is read by its URI; each path stores its task in trackInfoTask so cancel and
            // onDestroy can stop it.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // A stream that last had a bad url or page is not queried again. Its info
                        // is shown at once with empty metadata.
                        if (isNotLastBadUri(item.uri)) {
                            pendingItem = item;

                            LiveStreamInfoTask.Listener listener =
                                    new LiveStreamInfoTask.Listener() {
                                        @Override
                                        public final void onMetadataResult(MetadataResult result) {
                                            showTrackInfo(item, result);
                                        }

                                        @Override
                                        public final void onError(String url, int code) {
                                            // A bad url (-3) or an unreadable page (-1) is
                                            // remembered, so it is not queried again; the info is
                                            // then shown with empty metadata.
                                            if (code == -3 || code == -1) {
                                                lastBadStreamUri = url;
                                            }
                                        }
                                    };

                            LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, MetadataResult.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Runs when a file or asset task finishes. It removes the progress dialog
                        // through the handler, clears the pending state, and either fills the info
                        // fields and shows dialog 2 or posts an error toast.
                        final InfoCallback infoCallback = new InfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }

                                pendingItem = null;
                                trackInfoTask = null;
                                // Comparing by identity with the shared empty result means the file
                                // could not be read. That case shows an error toast instead of the
                                // dialog.
                                if (trackInfo != null && trackInfo != TrackInfo.empty()) {

                                    // With an artist the title is rebuilt from a format pattern;
                                    // for example a tag title "Song" with artist "Band" becomes
                                    // the pattern filled with "Song" and "Band".
                                    trackInfoTitle = trackInfo.title;
                                    // A file with no title tag shows the playlist item's title.
                                    if (trackInfoTitle == null) {
                                        trackInfoTitle = item.title;
                                    }

                                    // Missing artist, album and year become empty strings so their
                                    // rows are hidden in onPrepareDialog.
                                    String temp = trackInfo.artist;
                                    if (temp == null) {
                                        trackInfoArtist = "";
                                    } else {
                                        trackInfoArtist = temp;
                                    }
                                    if (trackInfoArtist.length() > 0) {
                                        trackInfoTitle = String.format(getString(R.string.file_track_info_title_artist_pattern), trackInfoTitle, trackInfoArtist);
                                    }
                                    temp = trackInfo.album;
                                    if (temp == null) {
                                        trackInfoAlbum = "";
                                    } else {
                                        trackInfoAlbum = temp;
                                    }
                                    temp = trackInfo.year;
                                    if (temp == null) {
                                        trackInfoYear = "";
                                    } else {
                                        trackInfoYear = temp;
                                    }

                                    // An empty tag description falls back to the playlist item's
                                    // own description.
                                    String description = trackInfo.description;
                                    if (description == null) {
                                        description = "";
                                    }
                                    if (description.length() == 0) {
                                        description = item.description;
                                    }
                                    trackInfoDescription = description;

                                    // Files have no stream status, so that row is cleared, and the
                                    // dialog opens scrolled to the top.
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                } else {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Audio596821.this, R.string.error_could_not_get_file_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        // Asset names are prefixed with the playlist folder: an item "a.mp3" with
                        // folder "Audio596821/playlist_3" opens "Audio596821/playlist_3/a.mp3". If
                        // opening throws an IOException, the task never runs, the pending state is
                        // cleared, and the dialog is removed with a toast naming the item.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            trackInfoTask = task;
                            try {
                                String assetName = item.uri;

                                // Without a playlist the same folder used to build it is assumed.
                                String audioFolder = playlist != null ? playlist.folder : "Audio596821/playlist_3";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetName = audioFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            Toast.makeText(Audio596821.this,
                                                    getString(R.string.error_could_not_get_asset_track_info, item.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read from their
                            // URI by a background task.
                            FileTrackInfoTask task = new FileTrackInfoTask(infoCallback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Called from the live-stream task's result. Clears the task state at once, then on the main
     * thread closes the progress dialog and fills the info fields. Without metadata only the item
     * title is shown; otherwise the title gets two line separators and the song title appended
     * (item "Radio", song "X" gives "Radio", a blank line, then "X"), and the status row lists
     * online state, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final MetadataResult metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String status = "";
                    if (metadata == null || metadata == MetadataResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title;

                        // A non-zero metadata status selects the "online" text and zero the
                        // "offline" text.
                        status += getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = status;
                    // A stream has no artist, album or year, so those rows are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadUri(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so refreshTrackList can restore it.
        super.onPause();

        saveListScroll();

        configChanging = false;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
                    setAsSoundWithPermission(permissionRequestCode, permissionRequestPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the expanded playlist unless the playlist manager is busy
        if (playlistExpandable && !Audio596821_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again after a restart; a null seekBar also makes progressUpdater
        // stop rescheduling itself.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio596821_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the service's START action and player type 0;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Playback broadcasts: state, now-playing text, position, track change and error, all sent
        // through LocalBroadcastManager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // audioService may still hold the instance from the previous binding here, so the controls
        // show its state until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    /**
     * Reconciles every playlist item with the cache on a background thread and returns true when
     * any state changed. When the service is bound it also downloads queued items, stops items
     * marked as playing that are no longer current, and copies the service's play, stream or pause
     * state onto the current item; without the service only the downloaded flags are reconciled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio596821 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean shouldUpdateDisplay = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean network = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another list, the empty item is compared instead of
                    // the service's current item.
                    boolean currentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (currentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount; track++) {
                        // A cancel from onStop ends the loop at the next track.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(track);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // Only items the cache already knows are reconciled. An item flagged
                        // downloaded keeps the flag only when `cached` is true; an item in state
                        // DOWNLOADED gets the flag when `cached` is true and is reset to NONE
                        // otherwise.
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                boolean cached = false;
                                if (wifi) {
                                    cached = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(itemUri)).exists();
                                }

                                if (!cached) {
                                    activity.audioCacheService.setItemDownloaded(itemUri, false);
                                    shouldUpdateDisplay = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = false;
                                if (wifi) {
                                    cached = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(itemUri)).exists();
                                }

                                if (cached) {
                                    activity.audioCacheService.setItemDownloaded(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }

                                shouldUpdateDisplay = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading when a network connection exists,
                            // except live streams and items that cannot be downloaded. An item
                            // still marked PLAYING or STREAMING that is not the service's current
                            // track is set to STOPPED.
                            if (network && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!currentList || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    shouldUpdateDisplay = true;
                                }
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped service leaves the state
                        // unchanged.
                        if (currentList && isCurrentItem) {
                            CacheItem.CacheState status = null;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            }

                            if (status != null) {
                                activity.audioCacheService.setItemState(itemUri, status);

                                shouldUpdateDisplay = true;
                            }
                        }
                    }
                } else {
                    final int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount; track++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(track);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;

                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                boolean cached = false;
                                if (wifi) {
                                    cached = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(itemUri)).exists();
                                }

                                if (!cached) {
                                    activity.audioCacheService.setItemDownloaded(itemUri, false);
                                    shouldUpdateDisplay = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = false;
                                if (wifi) {
                                    cached = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(itemUri)).exists();
                                }

                                if (cached) {
                                    activity.audioCacheService.setItemDownloaded(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }

                                shouldUpdateDisplay = true;
                            }
                        }
                    }
                }
            }

            return shouldUpdateDisplay;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean shouldUpdate = (Boolean) result;

            if (!isCancelled() && shouldUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, previous and next are sent to the service;
                // otherwise only the local playlist's current index moves and the rows are
                // redrawn.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position, and the group id holds the action, as added in
        // onCreateTrackContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as a system sound. With write-settings access the
                // request goes straight to the storage permission step; otherwise that access is
                // requested first and onActivityResult continues the request.
                case 1: { // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;

                case 2: { // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;

                case 3: { // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;

                // Shares the track's text built by buildNowPlayingText, or the app name when that
                // text is empty, with a toast when there is no playlist or no item.
                case 4: { // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String songText = buildNowPlayingText(track);
                                if (songText.length() == 0) {
                                    songText = getString(R.string.listening_to, AppNames.getName(this, defaultTitleRes));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                // Storing the item before showDialog(3) is what makes onPrepareDialog start the
                // info fetch.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingItem = track;

                            showDialog(3);
                        }
                    }
                }
                break;

                // Cache and play: builds a PLAY intent for this position with the playlist id, the
                // manager's action prefix, the title and a nested PendingIntent that reloads the
                // expanded playlist, and wraps it so the download can start playback. The bound
                // cache service receives it directly; otherwise a DOWNLOAD intent with AUTOPLAY
                // true carries it.
                case 11: { // Cache & play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator, since
                            // PendingIntents that differ only in extras would otherwise resolve to
                            // the same one.
                            int requestCode = IdGenerator.nextId();

                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio596821_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio596821_PlaylistManager.createLoadIntent(this, EXPANDED_PLAYLIST_NAME);
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Plain download of a downloadable, non-stream item, either directly through the
                // bound service or by starting the cache service with a DOWNLOAD intent.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 14:
                case 15: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track.
                case 16: { // Pause
                    boolean playingPlaylist = false;
                    if (audioService != null && playlist != null) {
                        playingPlaylist = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    }

                    if (playingPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17: { // Stop
                    boolean stopPlaylist = false;
                    if (audioService != null && playlist != null) {
                        stopPlaylist = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    }

                    if (stopPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // Resets the item's stored cache value to 0. If it is the service's current track,
                // playback also seeks to the start; the rows are redrawn whenever a value was
                // reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean syncAdapter = false;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getItemUri(position), 0);
                            }

                            syncAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getItemUri(position), 0);

                            syncAdapter = true;
                        }

                        if (syncAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached file, directly through the bound service or with a DELETE
                // intent to the cache service.
                case 19: { // Remove downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every case except the default reports the item as handled, even when its action
            // found nothing to do.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a first grant result of PERMISSION_GRANTED continues; a denial or an empty
                // result (an interrupted request) just clears the pending pair below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The request code is the sound type, and permissionRequestPosition holds the
                    // position. Sound type 3 maps to ringtone type 4, matching getSoundTypeName.
                    startSetRingtone(permissionRequestPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    /**
     * Stores the request, then explains why settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50; the negative button or a cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        permissionRequestCode = soundType;
        permissionRequestPosition = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dralerio.tembangkenanganoffline"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default: {
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: external storage write permission. If it is missing, a
     * rationale dialog or a direct request follows and onRequestPermissionsResult continues; if
     * granted, the service starts at once with sound type 3 sent as type 4.
     */
    private void setAsSoundWithPermission(final int soundType, final int position) {
        permissionRequestCode = soundType;
        permissionRequestPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored sound type as request code so the result
                                        // callback knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio596821.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    }
                                    break;

                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestPosition = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    startSetRingtone(position, 1);
                    break;
                case 2:
                    startSetRingtone(position, 2);
                    break;
                case 3:
                    startSetRingtone(position, 4);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, that the item is not a
     * live stream, and telephony for ringtones, with a toast for each failure; then
     * SetRingtoneService receives the item, the playlist folder and the type (1, 2 or 4).
     */
    private void startSetRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
                        startServiceIntent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_ITEM", item);
                        startServiceIntent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startServiceIntent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(startServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony manager counts as having telephony; a device without a radio reports
     * PHONE_TYPE_NONE and gets false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4; any other value, including the sound type 3,
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int messageKey = 0;
        switch (type) {
            case 1:
                messageKey = R.string.ringtone;
                break;

            case 2:
                messageKey = R.string.notification_sound;
                break;

            case 4:
                messageKey = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageKey);
    }

    /**
     * Receives playback broadcasts and updates the controls, but only while the service holds this
     * activity's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is turned into the enum with valueOf, which throws if the name is
                // missing or not a constant.
                String state = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.STATE");
                intent.getIntExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar and time, shows the play button, stops blinking,
                    // and blanks the title unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets position and blinking before the track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Playing refreshes everything, which also restarts the one-second progress
                    // updater.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                    }
                    break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                }

                // Rows are redrawn after every state change so the adapter can show the new state
                // of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dralerio.tembangkenanganoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows the no_track text. While stopped, non-empty text is
                // blanked unless the title currently shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dralerio.tembangkenanganoffline.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title with the error message.
                String error = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the playlist, keeps the
     * stored shuffle and repeat modes, and is handed to the service when the service had no list
     * or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced, by comparing the service's list with the
                // old one.
                boolean currentList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        currentList = audioService.getPlaylist().isSameList(playlist);
                    } else {
                        currentList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio596821_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new list before the adapter
                    // and the service see it.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved again; an expanded list is saved by the
                    // manager itself, because the expand intent asked it to.
                    savePlaylist();

                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) { // check if we can blink the now playing text
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        currentList = audioService.getPlaylist().isSameList(playlist);
                    } else {
                        currentList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio596821_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops whenever an expansion result arrives, even if the
                // manager has no current playlist.
                stopRefreshAnimation();
            } else if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses only ERROR_EXPANDING is acted on, by stopping the refresh
                // indicator; valueOf throws for a name that is not a status.
                String statusName = intent.getStringExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches leave the
     * activity unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Hands a new list to the service and keeps the playing track current in it. If the service's
     * list is a different object from `playlist` but the same list, the service's current index is
     * kept when its item is the playing one; otherwise the playing item is looked up in the new
     * list, first as an item and then by URI. For example, a playing track at index 3 that moved
     * to index 5 in the new list makes 5 current.
     */
    private void syncServicePlaylist(final Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameList(newList)) {
                        // A service playing a different list keeps it; the new list is not handed
                        // over.
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) { // try to find out what looks like the playing item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newList.indexOf(item);
                            if (position == -1) {
                                position = newList.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);
                    }
                }

                // The new list takes the service's playback state so the adapter shows the right
                // state for its current row.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; a stored name that is not a constant makes
     * valueOf throw. Null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String saved = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(saved);
        }

        return mode;
    }

    /**
     * Same as the repeat mode, with SEQUENTIAL as default, under the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        return mode;
    }

    /**
     * The stored preference wins; the playlist, the service and finally OFF are used only when no
     * preference could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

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
     * Applies the mode to the local playlist, shuffling it when SHUFFLE, then to the service's
     * list, redraws the indicator, stores the mode and shows the message if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String newModeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no local list or its order differs
            // from the local one, so a list already in the local order is not reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                editor.commit();
            }
        }

        if (newModeMessage != null && newModeMessage.length() > 0) {
            showToast(newModeMessage);
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator, stores it and shows
     * the message if one was given; a null or empty message shows nothing, as from the options
     * menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String newModeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (newModeMessage != null && newModeMessage.length() > 0) {
            showToast(newModeMessage);
        }
    }

    /**
     * True whenever the service holds a list matching this one, whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the activity's own
     * preferences used for the list scroll.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dralerio.tembangkenanganoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the SAVE intent is
     * sent, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.SAVE", null,
                this, Audio596821_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_NAME);
        Audio596821_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long freshnessIntervalMilliseconds) {
        Intent intent = new Intent("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.LOAD", null,
                this, Audio596821_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_NAME);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessIntervalMilliseconds);
        startService(intent);
    }

    /**
     * Registers an empty list with the folder and current modes as the manager's current playlist,
     * then asks the manager to fill it from the four resource arrays and save it under the
     * expanded file name. The refresh indicator runs until an expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596821_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio596821/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newList = expander.build();
        Audio596821_PlaylistManager.setCurrentPlaylist(newList);

        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596821_track_files);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596821_track_titles);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596821_track_descriptions);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596821_track_types);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_NAME);
        expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise only records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            startWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears a recorded request so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll position. A pending auto-play or initial load plays only if the service is
     * stopped, or paused on another list, so it never interrupts this list's playback.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio596821));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // The auto-play index is dropped after this check even when nothing was played; a
            // pending load is cleared the same way, but only when a service is present.
            if (autoPlayTrack >= 0) {
                boolean currentList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (loadPending) {
                boolean currentList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            loadPending = false;
        }
    }

    /**
     * Makes the position current, checks through the adapter that a track exists there, gives the
     * list to the service and sends a play intent for that position.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so the next title update looks the view up again.
                titleView = null;
                // If the service is not bound, the same play intent is used to bind to it, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private boolean isNotLastBadUri(final String uri) {
        // This is true for a non-null URI that is not the last one to have a bad url or page.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state and current index, in the activity's own preferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListScroll, or to row 0 when nothing was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Each tick switches the current time view between visible and invisible, so it blinks while
     * paused. stopTimeBlink leaves it visible.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                // blinkVisible starts false, so the first tick hides the time and the next shows
                // it again.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private boolean blinkVisible = false;

    /**
     * Nothing happens until the current time view has been found; otherwise the timer stops and
     * the time is left visible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the controls from the service. The seek bar is enabled only when the service holds
     * this list; then its maximum is the track duration, its progress the current position (0 when
     * the position is -1), and the progress updater starts if playing. Otherwise everything is
     * reset to 0:00 and the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enable = audioService != null && isCurrentPlaylistPlaying();
            seekBar.setEnabled(enable);
            if (enable) {
                boolean trackLoaded = audioService.hasTrack();

                if (trackLoaded) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view was found yet,
                    // no text was set, or the no_track text is shown, so an error or stream text
                    // stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progressPosition = audioService.getPosition();
                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);

                        setCurrentTimeText(TimeFormatter.format(progressPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first progress update runs one second later; progressUpdater then
                        // reschedules itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                                // Only user drags seek, and only when the service holds this list;
                                // the time text follows the drag in any case.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(final SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(final SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing and the service holds this list; otherwise the
     * play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPauseButton = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary color and SEQUENTIAL with the accent color, so
     * the active state stands out.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                }
                break;

                case SHUFFLE: {
                    color = primaryColor;
                }
                break;

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary color
     * and OFF the accent color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = accentColor;
            switch (mode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                }
                break;

                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                }
                break;

                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                }
                break;

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is saved and restored with
     * the instance state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and kept; onStop does not clear it.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the seek bar and time text from the service and reschedules itself every 1000 ms
     * while playing; it stops when playback stops or when onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text: the title, then artist, album and year in parentheses when present,
     * then the URI if shareable. For title "Song", artist "A", no album and year "1999" it gives
     * "Song (A, 1999)". An item with no title uses its URI alone, and the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";

        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";

                    if (hasArtist) {
                        itemText += artist;

                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemText += album;

                            if (hasYear) {
                                itemText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemText += year;
                            }
                        }
                    }

                    itemText += ")";
                }

                if (item.isShareableUrl()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }

                    itemText += item.uri;
                }

                text = itemText;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Reuses one Toast, so quickly toggling a mode replaces the shown text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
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
     * OK and Cancel share one listener, which tells them apart by the `which` argument; dismissing
     * with Back goes to the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
