/*
 * Drives a music screen: a list of tracks from a bundled playlist, play controls, shuffle and
 * repeat toggles, a per-track context menu and a track-info dialog. In onCreate it either builds
 * the playlist directly from resource arrays or asks the playlist manager service to load or
 * expand it. That result comes back through PlaylistManagerReceiver once onStart has registered
 * the receivers. onStart binds AudioService and AudioCacheService, and the service connections,
 * the AudioService broadcasts and refreshList keep the playlist field, the adapter and the control
 * views in step with what the service plays. onStop undoes each bind and registration, and the
 * shuffle and repeat choices kept in shared preferences take precedence over the playlist's own
 * modes.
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
import android.graphics.Color;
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
 * Besides being the activity, it receives clicks from the control buttons and track taps and
 * context-menu requests from PlaylistAdapter rows; a row's position is used as the playlist index
 * throughout.
 */
public class Audio597120 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Looked up in onCreate and used without null checks in several handlers, so the layout must
     * contain the recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list shown on screen. It may be a different object from the service's playlist;
     * isSameList decides whether they count as one, and onServiceConnected swaps in the service's
     * instance when they do.
     */
    private Playlist playlist;
    /**
     * Local broadcasts only; the three receivers are registered through it in onStart and removed
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService cacheService;
    /**
     * Created on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * Set as soon as bindService is called in onStart, not when the connection arrives, so onStop
     * unbinds even if the connection never came.
     */
    private boolean cacheBound;

    /**
     * Text shown by the track-info dialog. These fields are filled before showDialog and kept in
     * the saved instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog; read from its ScrollView in onSaveInstanceState and
     * applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * True while a refresh animation was asked for but the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the animation then.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set only for playlists the manager can
     * expand.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Track whose info is being fetched; non-null after recreation means an info request was
     * interrupted, which also makes onCreate ask for the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackItem;
    InfoLoadTask infoTask;
    /**
     * URL of a live stream whose info page failed; isNewHtml returns false for it so it is not
     * fetched again. Volatile, so a write made on one thread is seen by others.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private AudioCacheInterface pendingRequest;
    /**
     * pendingRequestType and pendingTrack remember a ringtone, notification or alarm request
     * (types 1, 2 and 3) and its track index across the permission dialogs; -1 means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrack = -1;
    /**
     * When set, track 0 is played once both the playlist and the service are ready; onCreate
     * clears it.
     */
    private boolean pendingFirstTrack;

    /**
     * -1 until onCreate looks it up; used for the app name in share text.
     */
    int appNameResId = -1;

    /**
     * One Toast reused by showToast, so quick toggles replace the text on screen instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private String statusText;

    /**
     * Set from onToolbarSwatchReady when the palette colour is not white and used as the control
     * panel background.
     */
    private int toolbarColor;
    /**
     * tintColor colours the play controls and time text; accentColor colours the inactive shuffle
     * and repeat indicators. Both start as white at alpha 0xDF until applyTheme replaces them.
     */
    private int tintColor = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
    private int accentColor = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
    /**
     * serviceBound is true once onServiceConnected ran; bindRequested is true from the bindService
     * call, so onStart does not bind twice while the connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu entries and the share action; they start as true and are
     * checked again when a menu choice is handled.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    private boolean blinkOn = false;
    /**
     * Main-thread handler; showTrackInfo and the track-info runnables post through it so dialog
     * work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * refreshList or onServiceConnected, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    /**
     * Builds share text: the title, then whichever of artist, album and year are present in
     * parentheses separated by commas, then the URI when isShareableUrl says so. With title
     * "Song", artist "A", no album and year "1999" the body is "Song (A, 1999)". Without a title
     * the URI alone is used. The body always goes through the listening_to format string, so a
     * null item still yields that string with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URI is appended only in the titled branch; the untitled branch already uses
                // the URI as the whole text.
                if (item.isShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Records the request, then either applies it or asks for WRITE_EXTERNAL_STORAGE. The
     * permission request code equals requestType (1 ringtone, 2 notification, 3 alarm), which lets
     * onRequestPermissionsResult map the answer back to a RingtoneManager type and apply it to
     * pendingTrack.
     */
    private void checkPermissionAndSetRingtone(int requestType, int track) {
        pendingRequestType = requestType;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button issues the request; cancel, back or a tap outside clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio597120.this, new
                                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrack = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            // Nothing more happens here until the permission answer arrives in
            // onRequestPermissionsResult.
            return;
        }
        // Permission already held: the request type is mapped to a RingtoneManager type and
        // applied at once. Any other type is ignored.
        switch (requestType) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the request has been handled, so nothing stays pending for a later
        // permission answer.
        pendingRequestType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, answered by a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The delay goes to the manager as
     * MAX_AGE_MILLISECS; callers pass 0 when a track-info request is being restored and 86400000,
     * which is 24 hours, otherwise.
     */
    private void loadPlaylist(long delay) {
        Intent intent = new Intent("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.action.LOAD",
                null, this, Audio597120_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
                "Audio597120_playlist.json");
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }

    /**
     * Called from the info listeners with a result or MetadataResult.empty(). It clears the fetch
     * state at once, then posts the dialog work to the handler so it runs on the main thread. For
     * a stream with metadata the title becomes the item title, a blank line and the current song
     * title, and the stream section lists status, listeners, peak, maximum and bitrate, one per
     * line.
     */
    private void showTrackInfo(final AudioItem item, final MetadataResult metadata) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = "";
                    String shoutcast = "";

                    // The identity check against MetadataResult.empty() treats the shared empty
                    // result the same as no metadata.
                    if ((metadata != null) && (metadata != MetadataResult.empty())) {
                        final String nl = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            final String separator = nl + nl;
                            title = item.title + separator + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }
                        shoutcast += nl;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += nl;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcast += nl;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcast += nl;

                        shoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // Album, artist and year stay empty on this path; only AlbumInfoLoadedListener
                    // fills them.
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // showingTrackInfo lets onPrepareDialog fill the view, and it is saved so the
                    // dialog content survives recreation.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows shuffle on in the tint colour and off in the accent colour. The default branch returns
     * early because it has already set its own filter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = 0;
        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SHUFFLE:
                    color = tintColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and, when the service holds a playlist, to that
     * one too. It then updates the indicator, stores the mode name under PLAYLIST_MODE and shows
     * the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // After the local shuffle, the service's list is shuffled only when its order
                // differs from the local one, so a list that already matches keeps the order just
                // produced. With no local playlist it is always shuffled.
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes before returning, so the stored mode is in place for the next
                // currentShuffleMode call.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Shows OFF in the accent colour and ALL_TRACKS or ONE_TRACK in the tint colour, with the
     * repeat-one icon for ONE_TRACK. The SRC_IN filter set after the switch is the one that
     * remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int color = 0;
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Tells the service first, then the local playlist, then updates the indicator and persists
     * the mode under REPEAT_MODE, in the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing and the service's playlist is this screen's
     * list; in every other case play is shown. The buttons are looked up lazily because the
     * control panel comes from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPausable = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPausable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPausable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL other than the one last marked bad.
     */
    private boolean isNewHtml(String url) {
        return (url != null)
                && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the URI is empty; otherwise checks whether the
     * file that the cache service maps the URI to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getItemPath(path)).exists();
    }

    // Keeps the service's current track when the service already plays a matching playlist.
    private void syncPlaylist(Playlist newPlaylist) {
        // prepareCompare runs before the comparisons below. When the service's playlist is the
        // very object shown here no index matching is needed; when it is a different list with
        // other content, nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as the
                    // same item and then by URI, giving -1 when neither matches or nothing is
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so row state matches
                // playback. A service with no playlist at all gets the new list directly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's results. PLAYLIST_NOT_LOADED falls back to expanding the
     * playlist from resources; a loaded or expanded playlist replaces the field, takes the current
     * modes, is synced with the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one; it is also true when the service has no playlist yet.
                boolean playing = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // Modes are read before the swap because currentRepeatMode and currentShuffleMode
                // can fall back to the playlist field.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio597120_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The loaded list is written back through the manager, and when playback
                    // belonged to the old list the service now gets the new one from position 0.
                    savePlaylistToFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // When the service is paused on this playlist the current time starts blinking
                    // again.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio597120_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    // Same sequence as PLAYLIST_LOADED, except that the file is not saved here
                    // because the expand request asked the manager to save afterwards; the refresh
                    // animation stops whether or not a list arrived.
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                PlaylistStatus playlistStatus = null;
                String statusString = intent.getStringExtra(
                        "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws when the status extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING is acted on, by stopping the refresh animation.
                    playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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
     * Receives AudioService broadcasts. All of them are ignored unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.STATE");
                intent.getIntExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Playing refreshes the controls, which also posts the progress updater again,
                    // and stops the blinking; Paused starts it.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, and blanks the title unless it already
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button at once, before playback
                    // has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so their marks follow the service.
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra drives both the seek bar and the current time text; it
                // is skipped while the seek bar has not been looked up.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.dralerio.tembangkenanganoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormatter.format(currentPosition));
                }
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. A non-empty text is blanked while the
                // service is stopped and the title does not already show the no-track string.
                String statusString = intent.getStringExtra(
                        "com.dralerio.tembangkenanganoffline.extra.NOW_PLAYING_TEXT");
                if ((statusString == null) || (statusString.length() == 0)) {
                    statusString = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    statusString = "";
                }
                setTrackTitle(statusString);
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dralerio.tembangkenanganoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.dralerio.tembangkenanganoffline.extra.ERROR_MESSAGE");
                // Errors replace the title text; a broadcast without a message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Each run flips the current-time text between visible and invisible. It is started while
     * playback is paused, and stopBlink leaves the text visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is not;
     * updateControls posts it again. A position of -1 shows the time as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setTimeCurrent(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The playlist is handed over through a static setter on the manager, not through the intent,
     * so setLoadedPlaylist must run before startService.
     */
    private void savePlaylistToFile() {
        // The FILENAME extra names the same JSON file that loadPlaylist reads and expandPlaylist
        // saves to.
        Intent intent = new Intent("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.action.SAVE",
                null, this, Audio597120_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
                "Audio597120_playlist.json");
        Audio597120_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597120_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play always hands this screen's playlist to the service first, so pressing play
                // switches the service away from any other list; it then plays the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the list's cursor moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = currentRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    gettingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // From Android 6.0 on, the write-settings grant is needed before system sounds can
            // change; without it the user is sent to the settings screen and the request resumes
            // in onActivityResult.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing a row uses getNowPlayingText for that row's item; a missing playlist or
                // item shows an error toast instead.
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            // Group 11 downloads the track and then plays it: the cache service gets a
            // PendingIntent that starts AudioService with the track index, playlist id, manager
            // prefix, title and a nested load intent for the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes are taken from IdGenerator.nextId(), so the
                        // load and play PendingIntents stay distinct. Otherwise, with flags 0, one
                        // could match the other and reuse its extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio597120_PlaylistManager.getKeyPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio597120_PlaylistManager.createLoadIntent(this,
                                "Audio597120_playlist.json");
                        playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URI and
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing and skips live streams and items that cannot be
            // downloaded; group 13 cancels a download and needs the bound cache service.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop, but only when the row is the current track of the
            // list the service is playing; auto-resume is switched off first.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 seeks the playing track back to 0 when the row is current in the service's
            // list, and stores 0 as the row's cache value when the cache service is bound; the
            // rows redraw if either happened.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the row's cached copy, either directly or through a DELETE intent
            // when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the control panel colours. White as input means the toolbar theme's primary colour is
     * used, and tintColor keeps its old value if the theme attribute does not resolve. The accent
     * is the theme's secondary colour derived from the tint, or the tint itself without a theme.
     * Buttons and time texts get the tint; the two indicators get the accent until their update
     * methods tint them again.
     */
    private void applyTheme(int toolbarPrimaryColor) {
        if (toolbarPrimaryColor == Color.WHITE) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                Context theme = ThemeUtils.createThemedContext(this, id);
                toolbarPrimaryColor = ThemeUtils.getPrimaryColor(theme);
                tintColor = toolbarPrimaryColor;
            }
        } else {
            tintColor = toolbarPrimaryColor;
        }
        accentColor = tintColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            Context theme = ThemeUtils.createThemedContext(this, id);
            accentColor = ThemeUtils.getSecondaryColor(theme, tintColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(tintColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(tintColor);
        }

        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }
    }

    /**
     * Checks the request and hands it to SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type. It refuses with a toast when external storage is not mounted,
     * there is no playlist, the index is invalid, the item is a live stream, or a ringtone is
     * asked for on a device that is not a phone.
     */
    private void setRingtone(int track, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept until onStop clears the other cached views.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service from position 0 with
     * auto-resume off and sends a play intent for the index. Nothing reaches the service when the
     * adapter has no item at that position or the service is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When the service is not bound yet, the play intent is also used to bind it;
                // onServiceConnected then refreshes the controls.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a RingtoneManager type for messages; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String text = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * statusText is updated even when the view is missing, because the receivers and
     * updateControls compare against it and it is saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Builds an empty playlist shell with the folder, modes and owner class, hands it to the
     * manager through setLoadedPlaylist before the service starts, and passes the resource arrays
     * of files, titles, descriptions and types to expand from. The manager saves afterwards and
     * answers with PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio597120_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio597120/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio597120_PlaylistManager.setLoadedPlaylist(newPlaylist);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio597120_track_files);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio597120_track_titles);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio597120_track_descriptions);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio597120_track_types);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
                "Audio597120_playlist.json");
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist field in the recycler, creating the adapter once and swapping its list
     * afterwards, then scrolls to the saved position. With both playlist and service present it
     * also serves a pending auto-play: it plays when the service is stopped or paused on another
     * list, and leaves a list that is already playing alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio597120));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed even when the service was busy, so it fires at
                // most once.
                autoPlayTrack = -1;
            } else if (pendingFirstTrack) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so pendingFirstTrack is left as it is.
                return;
            }
            pendingFirstTrack = false;
        }
    }

    /**
     * Named preferences shared by every instance and kept across launches; the list scroll
     * position uses getPreferences instead, which belongs to this activity class alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dralerio.tembangkenanganoffline.AudioActivity", 0);
    }

    /**
     * The stored mode wins whenever preferences exist, because the lookup defaults to OFF; the
     * playlist, the service and OFF are used only when the preferences object is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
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
     * Same order as currentRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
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

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            final String repeatModeName = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String shuffleModeName = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            final String listIndexKey = "listIndex";
            listIndex = preferences.getInt(listIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final String listIndexKey = "listIndex";
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(listIndexKey, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The main test for whether service broadcasts and controls apply to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ringtone, notification and alarm requests are refused unless this reports mounted storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item exists the animation starts now and nothing stays pending; otherwise
     * progressRunning stays true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        progressRunning = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
    }

    /**
     * Clears the pending flag even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Looks the seek bar up again and rebuilds every control from the service. When the service
     * plays this screen's list, the seek bar gets the duration as maximum and the current
     * position, the title is replaced only if none is shown or it is the no-track text, and the
     * progress updater is posted while playing. Otherwise all controls return to a no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 from the service means no position yet and shows 0:00; the duration
                    // follows the same rule.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    String totalTimeString;
                    int totalTimeValue = audioService.getDuration();
                    if (totalTimeValue != -1) {
                        totalTimeString = TimeFormatter.format(totalTimeValue);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTimeTotal(totalTimeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is the one playing; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinking only once the time view has been looked up, and leaves the text visible.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds AudioService. On connect it takes the service from the binder, refreshes the controls,
     * and reconciles playlists: an empty service gets this list, and a matching service list
     * replaces the local object so both share one cursor. A pending auto-play or first-track
     * request then plays.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateControls();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    // Taking the service's instance keeps its current index and shuffle order for
                    // the rows.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles cache records with the files on disk and with what the service plays, off the
     * main thread. It reads the activity's playlist and services directly and returns whether any
     * record changed; on the main thread the rows redraw unless the task was cancelled. The loop
     * stops between items once onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio597120 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            if (!isCancelled()) {
                if (listChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean listChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem curItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem thisItem = activity.playlist.getItem(i);
                        if (thisItem != null) {
                            String uri = thisItem.uri;
                            // curItem is AudioItem.empty() when the service plays another list.
                            boolean sameItem = thisItem.isSameTrack(curItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is cleared unless Wi-Fi is connected and the
                                // cached file exists. A record in DOWNLOADED state without the
                                // flag gets the flag in that case and otherwise goes back to NONE.
                                if (item.downloaded) {
                                    if (!(wifi && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading when the device is online;
                                // playing or streaming marks turn to STOPPED on every row that is
                                // not the service's current item in this list.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                                        activity.cacheService.download(thisItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !sameItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem thisItem = activity.playlist.getItem(i);
                        if (thisItem != null) {
                            String uri = thisItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (!(wifi && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return listChanged;
        }
    }

    /**
     * Binds AudioCacheService. On connect it selects audio_cache.dat, calls mergeFile with this
     * screen's cache file, and starts a fresh CacheSyncTask bound to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio597120_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio597120.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The cacheService reference is kept; only the flag and the pending request are
            // cleared.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Records the request and asks before opening the system write-settings screen for this
     * package; the result comes back to onActivityResult with request code 50. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettings(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dralerio.tembangkenanganoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) &&
                            (pendingTrack != -1)) {
                        checkPermissionAndSetRingtone(pendingRequestType, pendingTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio597120_activity_title);

        ViewStub musicControlsPanel = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsPanel != null) {
            musicControlsPanel.setLayoutResource(R.layout.music_controls);
            // -1 is ViewStub's NO_ID, so the inflated panel keeps the id from its own layout.
            musicControlsPanel.setInflatedId(-1);
            View inflatedView = musicControlsPanel.inflate();
            if (inflatedView == null) {
                musicControlsPanel.setVisibility(View.GONE);
            }
        }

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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An appNameResId of -1 means it has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppNames.getNameResId(this);
        }

        boolean hasLoadedInfoTask = false;

        if (savedInstanceState != null) {
            // Restores the track-info texts and fetch state saved by onSaveInstanceState; a
            // non-null item being fetched marks an interrupted info request.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null) {
                hasLoadedInfoTask = true;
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent newIntent = getIntent();
        // Auto-play is read from the intent only on a fresh start, so a recreated activity does
        // not start the track again.
        if (newIntent != null && savedInstanceState == null) {
            final String extraTrack = "AutoPlayTrack";
            autoPlayTrack = newIntent.getIntExtra(extraTrack, -1);
            final String extraFromNotification = "fromNotification";
            newIntent.getBooleanExtra(extraFromNotification, false);
        }

        pendingFirstTrack = false;
        if (!Audio597120_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597120_track_types, R.array.Audio597120_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // A restored track-info request asks with a maximum age of 0; otherwise 86400000
                // ms, 24 hours, is passed.
                boolean force = showingTrackInfo || hasLoadedInfoTask;
                loadPlaylist(force ? 0L : 86400000L);
            } else {
                final Context context = this;
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio597120/playlist_2";
                builder = builder.fromResources(context, R.array.Audio597120_track_files,
                        R.array.Audio597120_track_titles,
                        R.array.Audio597120_track_descriptions,
                        R.array.Audio597120_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they come from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio597120_track_types, R.array.Audio597120_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio597120_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White makes applyTheme take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies palette colours.
        applyTheme(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean itemHandled = false;
        String toastMessage = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat entries are handled only with a playlist present; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    itemHandled = true;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        default:
                            break;
                    }
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    default:
                        break;
                }
                setShuffleMode(shuffleMode, toastMessage);
                break;
            case R.id.refresh:
                // The position is saved first so the expanded list reopens at the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is the no-track
                // string, plus the current item's URL when shareable; without a track in the
                // service it uses the playlist's current item. With nothing found it names the
                // app.
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String noTrack = getString(R.string.no_track);
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(noTrack)) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            default:
                break;
        }
        if (itemHandled) {
            return itemHandled;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback summary each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        View section;
        TextView text;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when no result is waiting to be shown or the dialog view does not exist
                // yet.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasText = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasText = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasText = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                View shoutcastSection = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasText = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (hasText) {
                    if (shoutcastSection != null) {
                        shoutcastSection.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastSection != null) {
                        shoutcastSection.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasText = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (hasText) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can apply to the measured content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        break;
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                        break;
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = gettingTrackItem;
                if (track != null) {
                    // A live stream whose page failed before is not fetched again; the dialog
                    // shows with empty metadata instead.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            gettingTrackItem = track;
                            AudioTrackListener listener = new AudioTrackListener(this, track);
                            LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, MetadataResult.empty());
                        }
                    } else {
                        gettingTrackItem = track;
                        AlbumInfoLoadedListener listener = new AlbumInfoLoadedListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String fileAndPath = track.uri;
                                // Asset paths are relative to the playlist folder, or to the fixed
                                // default folder when there is no playlist.
                                String folder = playlist != null ? playlist.folder : "Audio597120/playlist_2";
                                if ((folder != null) && !"".equals(folder)) {
                                    fileAndPath = folder + "/" + fileAndPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileAndPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoReadyRunnable(this, track));
                                }
                            }
                        } else {
                            FileTrackInfoTask metaTask = new FileTrackInfoTask(listener);
                            infoTask = metaTask;
                            metaTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // No item to fetch: the progress dialog closes with an error toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                int optionId = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleMenu.findItem(optionId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                int optionId;
                switch (currentRepeatMode()) {
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        optionId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOption = repeatMenu.findItem(optionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio597120_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.START", null,
                        Audio597120.this, AudioService.class);
                intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so a second onStart does not bind again and
            // onStop still unbinds.
            cacheBound = true;
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio597120_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind still waiting for its connection.
        if (serviceBound || bindRequested) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsPanel != null) {
                musicControlsPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(showAsAction);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAsAction);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Receives album metadata for tracks that are not live streams. An empty result falls back to
     * showTrackInfo with empty metadata; otherwise artist, album and year fill the dialog
     * directly, without posting to the handler.
     */
    final class AlbumInfoLoadedListener extends AudioTrackListener implements InfoCallback {
        public AlbumInfoLoadedListener(Audio597120 activity, AudioItem item) {
            super(activity, item);
        }

        public void onTrackInfo(TrackInfo trackInfo) {
            // Empty or missing album info shows the dialog with empty metadata.
            if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
                activity.showTrackInfo(item, MetadataResult.empty());
                return;
            }
            activity.infoTask = null;
            activity.gettingTrackItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and shows an error toast.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        Audio597120 activity;

        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoErrorRunnable(Audio597120 a) {
            activity = a;
        }
    }

    /**
     * Clears the fetch state when built, then shows the dialog with empty metadata when run.
     */
    final class TrackInfoReadyRunnable implements Runnable {
        Audio597120 activity;
        AudioItem item;

        public TrackInfoReadyRunnable(Audio597120 a, AudioItem item) {
            activity = a;
            this.item = item;
            activity.gettingTrackItem = null;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, MetadataResult.empty());
        }
    }

    /**
     * Listener for LiveStreamInfoTask and base of AlbumInfoLoadedListener; results reach the
     * dialog through showTrackInfo.
     */
    public class AudioTrackListener implements LiveStreamInfoTask.Listener {
        Audio597120 activity;
        AudioItem item;

        public AudioTrackListener(Audio597120 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onError(String url, int code) {
            // A bad url (-3) or an unreadable page (-1) is not fetched again; the task then
            // delivers an empty result, which shows the dialog.
            if (code == -3 || code == -1) {
                activity.lastBadHtml = url;
            }
        }

        /**
         * Passes the result on; showTrackInfo posts its dialog work to the main thread.
         */
        public void onMetadataResult(MetadataResult result) {
            activity.showTrackInfo(item, result);
        }
    }
}
