/*
 * Drives a playlist screen that plays audio tracks, shows their progress and offers per-track
 * actions such as setting a ringtone, sharing, downloading and showing track details. The activity
 * binds AudioService for playback and AudioCacheService for download state in onStart and unbinds
 * both in onStop. Commands go out as Intents through startService, and state comes back as local
 * broadcasts handled by the inner receivers and by a one-second progress poller. The playlist is
 * built straight from resource arrays, or it is loaded or expanded by Audio582181_PlaylistManager,
 * whose result arrives as a broadcast and replaces the shared playlist field. The
 * pendingRequestCode and pendingTrackIndex pair carries a ringtone request across the
 * write-settings and storage-permission steps.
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

import com.dralerio.tembangkenanganoffline.Playlist.RepeatMode;
import com.dralerio.tembangkenanganoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context-menu listener for the PlaylistAdapter rows, so every user action on this screen arrives
 * at a method of this class.
 */
public class Audio582181 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {


	/**
	 * Dialog ids for the legacy showDialog mechanism: onCreateDialog builds each dialog once and
	 * onPrepareDialog refreshes it before every showing.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts a track-info lookup, because onPrepareDialog
	 * launches the info task for trackInfoItem.
	 */
	protected static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * These three codes serve as context-menu group ids, as permission request codes and as the
	 * saved pendingRequestCode, so they must stay distinct from each other and from the other
	 * group ids used in onContextItemSelected.
	 */
	private static final int PHONE_SERVICES_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, passed to the playlist manager as the maximum
	 * age of a saved playlist.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Cache file for this screen, merged into the shared cache file each time the cache service
	 * connects.
	 */
	private static final String Audio582181_CACHE_FILE = "Audio582181_cache.dat";
	/**
	 * File name the playlist manager uses for loading, saving and expanding this screen's
	 * playlist.
	 */
	private static final String Audio582181_PLAYLIST_FILE = "Audio582181_playlist.json";


	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
	 * info-task error paths rely on it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// String resource id of the application name, used for sharing
	int appNameResId = -1;

	/**
	 * The list shown on screen; it may be the same object the audio service holds once
	 * onServiceConnected or syncServicePlaylist adopts it.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * bindInProgress is set before bindService so onStart does not bind twice while a connection
	 * is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindInProgress = false;

	/**
	 * Set to true right after bindService in onStart, before the connection arrives, so onStop
	 * unbinds even if onServiceConnected never ran.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Created on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheInterface activeDownload;


	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A ringtone request in progress: the request code and track position, or -1 for none; every
	 * permission path resets both to -1 when it finishes or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast so rapid mode changes replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Both colors are recomputed by applyThemeColors, which onCreate calls, before the indicators
	 * use them.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * True when the playlist comes from the playlist manager; it then gets saved in onStop,
	 * refreshed in onRestart and preserved in the instance state.
	 */
	private boolean playlistExpandable;


	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;


	/**
	 * The track-info dialog's content lives in these fields so onPrepareDialog can fill the dialog
	 * and onSaveInstanceState can carry it across recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem trackInfoItem;
	InfoLoadTask trackInfoTask;
	/**
	 * Set from the live-stream task's error callback; a URL stored here is not queried again by
	 * the info dialog.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;


	/**
	 * refreshItem is the menu's refresh entry, or null before the menu exists or when refresh is
	 * hidden; startProgressWhenReady records a spinner request made before the menu was built.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;


	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing, and
	 * compared with the no-track string to decide whether a title may be overwritten.
	 */
	private String statusText;


	/**
	 * When true, the first track is played once the service connects or the adapter is refreshed;
	 * onCreate clears it.
	 */
	private boolean restartPending;
	private boolean configChanging;
	private boolean timeBlinkOn = false;


	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed by
	 * onServiceConnected or refreshAdapter and then reset.
	 */
	private int autoPlayTrack = -1;


	private boolean shareAsAction = true;


	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;


	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {

			// audioService can still end up null here, which is why every step below checks it
			// before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Redraws seek bar, times, title and buttons now that the service state can be read.
			updatePlaybackUi();

			// A service paused on this screen's playlist gets the blinking time label right away,
			// as the Paused broadcast would have started it.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// When the service already holds the same list, its object is adopted so the current
			// index and shuffle order shown match what is playing; an empty or missing service
			// list instead receives this screen's playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;

						// A start position of 0 with auto-resume off is set before any play
						// request this screen may send.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A launch request for a given track wins over a pending restart, and both are
				// cleared so neither repeats on a later reconnect.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					restartPending = false;
				} else if (restartPending) {
					playTrack(0);
					restartPending = false;
				}
			}

			// Runs after the playlist may have been swapped, so the indicators reflect the adopted
			// list's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first and this screen's own cache file is then
			// merged into it, before the sync task reads any entries.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile(Audio582181_CACHE_FILE);

			// Every connection starts a fresh sync so download and playback states shown in the
			// list match the files on disk.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio582181.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Without a service there is no download to track, so the active download reference is
			// dropped as well.
			cacheBound = false;
			activeDownload = null;
		}
	};

	// Toggles the current time label on and off while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips visibility, so a repeating blinker makes the label flash;
			// resetTimeBlink stops it and forces the label visible.
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service once a second; it reposts itself only while the service is
			// playing, so pausing ends the loop and updatePlaybackUi or the Playing broadcast
			// restarts it.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				// A position of -1 from the service shows as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio582181_activity_title);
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

	/**
	 * Reachability of the parent screen is decided by the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Moves the current index, hands the whole playlist to the service and asks it to play the
	 * track at index; the item is looked up through the adapter, so nothing is played before an
	 * adapter is set, and with no connected service only the current index changes.
	 */
	private void playTrack(final int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selected = adapter != null ? adapter
				.getItem(index) : null;
		if (selected != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// The play action comes from the service, and the track index travels as an extra
				// that the service reads.
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", index);
				startService(intent);


				// Dropping the cached title view makes the next setTrackTitle look it up again.
				titleView = null;

				// If the service is not bound yet, the same play intent is used to bind it, and
				// onServiceConnected later refreshes the UI; otherwise the UI is refreshed now.
				if (!serviceBound) {
					bindInProgress = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}


	/**
	 * True only for a non-null URI that differs from the last URI whose page could not be used; a
	 * null URI yields false.
	 */
	private boolean isDifferentFromLastHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameId);
	}

	/**
	 * Called by the info tasks' callbacks; clearing the task and item first stops a later save
	 * from restarting the lookup, and the dialog work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item,
							   final MetadataResult metadata, final TrackInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed so it is rebuilt fresh
					// next time.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String desc;
					// MetadataResult.empty() serves as the no-metadata marker and is compared by
					// reference.
					if (metadata != null && metadata != MetadataResult.empty()) {
						String newline = System
								.getProperty("line.separator");

						String songTitle = metadata.getSongTitle();
						// A stream's current song is appended after a blank line; for example,
						// item title Station and song title Tune give "Station", two line breaks,
						// then "Tune".
						if (songTitle.length() > 0) {
							trackTitle = item.title + newline + newline
									+ songTitle;
						} else {
							trackTitle = item.title;
						}

						// A non-zero status picks the online text; the listener and bitrate lines
						// follow, each on its own line.
						desc = getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackTitle = item.title;
						desc = "";
					}

					// Artist, album and year come from a file or asset's tags; without them they are
					// blanked so onPrepareDialog hides their sections.
					trackShoutcast = desc;
					trackArtist = info != null ? info.artist : "";
					trackAlbum = info != null ? info.album : "";
					trackYear = info != null ? info.year : "";
					trackDescription = item.description;
					// The scroll position is reset so a newly shown dialog starts at the top;
					// onPrepareDialog scrolls to this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	// Reconciles the cache state of every playlist item with the files on disk
	// and the current playback state
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be assigned before execute, as doInBackground reads everything through it.
		 */
		Audio582181 activity;

		@Override
		protected void onCancelled() {}

		/**
		 * Returns true when any cache entry was changed, which makes onPostExecute redraw the
		 * list; when the playlist or cache service is null nothing is checked and false is
		 * returned.
		 */
		@Override
		protected final Boolean doInBackground(Object... arg) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Without Wi-Fi every cached or downloaded entry fails the file check
				// below and is reset.
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				// Any network connection lets queued items start downloading during this pass.
				boolean queueNext = NetworkUtils
						.isConnected();

				if (activity.audioService != null) {
					// When the service is on another list, currentTrack is an empty item, so no
					// row counts as the playing one.
					boolean isCurrent = activity.playlist.isSameList(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrent ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					String url;
					int count = activity.playlist.size();

					for (int index = 0; index < count; index++) {
						// Cancellation is checked per item so onStop can end a long pass early.
						if (isCancelled()) { break; }

						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							url = track.uri;
							boolean same = track.isSameTrack(currentTrack);
							boolean matched = false;

							// Only items with a cache entry are reconciled; an item without one
							// can still get a playback state below.
							if (activity.cacheService.containsItem(url)) {
								CacheItem item = activity.cacheService.getCacheItem(
										url);
								// An entry flagged as downloaded whose file is missing is
								// unflagged.
								if (item.downloaded) {
									matched = wifiConnected &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(
													url)).exists();
									if (!matched) {
										activity.cacheService.setItemDownloaded(
												url, false);
										changed = true;
									}
								} else {
									// An entry in the DOWNLOADED state but not flagged is flagged
									// when its file exists and reset to NONE otherwise; both
									// outcomes count as a change.
									if (item.state ==
											CacheItem.CacheState.DOWNLOADED) {
										if (wifiConnected &&
												activity.cacheService != null &&
												item.fileName != null &&
												item.fileName.length() > 0) {
											matched = new File(activity.cacheService.getItemPath(
													url)).exists();
										}
										if (matched) {
											activity.cacheService.setItemDownloaded(
													url, true);
										} else {
											activity.cacheService.setItemState(
													url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// The state is read from the item fetched before the setItemDownloaded or
								// setItemState calls above.
								CacheItem.CacheState state = item.state;
								// Queued items start downloading only if they are downloadable and
								// not live streams.
								if (queueNext && state ==
										CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									if (!isCurrent || !same) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped service leaves it
							// unchanged.
							if (isCurrent && same) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected service only the file checks run; playback states are
					// left untouched.
					String url;
					int count = activity.playlist.size();

					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							url = track.uri;
							if (activity.cacheService.containsItem(url)) {
								CacheItem item = activity.cacheService.getCacheItem(
										url);
								boolean matched = false;
								if (item.downloaded) {
									matched = wifiConnected &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(
													url)).exists();
									if (!matched) {
										activity.cacheService.setItemDownloaded(
												url, false);
										changed = true;
									}
								} else if (item.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (wifiConnected &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0) {
										matched = new File(activity.cacheService.getItemPath(
												url)).exists();
									}

									if (matched) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;

								}
							}

						}
					}
				}
			}

			return changed;
		}

		/**
		 * Runs on the main thread; the list is redrawn only for a completed pass that changed
		 * something.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * Handles playback broadcasts; every one is ignored while the service plays a list other than
	 * this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED"
					.equals(action)) {

				// The state extra must hold the exact name of a PlaybackState constant, as valueOf
				// throws on any other value.
				String stateString = intent
						.getStringExtra("com.dralerio.tembangkenanganoffline.extra.STATE");
				intent.getIntExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);


				switch (AudioService.PlaybackState
						.valueOf(stateString)) {

				// The pause button shows as soon as preparation starts, and progress restarts from
				// 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// The title is cleared after a stop unless it already shows the no-track text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetTimeBlink();

					if (statusText != null) {
						String noTrack = getString(R.string.no_track);
						if (!statusText.equals(noTrack)) {
							setTrackTitle("");
						}
					}
					break;

				// updatePlaybackUi restarts the one-second progress poller that stopped when
				// playback paused.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;

				// The poller does not repost while paused, so the time freezes and blinks instead.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Rows show per-track playback icons, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.dralerio.tembangkenanganoffline.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {


				// An empty text becomes the no-track string; while the service is stopped, any
				// other text is blanked unless the title already reads no-track.
				String text = intent
						.getStringExtra("com.dralerio.tembangkenanganoffline.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService
						.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null) {
					String noTrack = getString(R.string.no_track);
					if (!statusText.equals(noTrack)) {
						text = "";
					}
				}

				setTrackTitle(text);

			} else if ("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.dralerio.tembangkenanganoffline.broadcast.ERROR".equals(action)) {
				// Error messages take the title's place and are kept until the next title change.
				String message = intent
						.getStringExtra("com.dralerio.tembangkenanganoffline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * True only when the external storage state is MEDIA_MOUNTED, which setRingtone requires.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Receives the playlist manager's results; a loaded or expanded list replaces the screen's
	 * playlist and is pushed to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {


				// Computed before the playlist is replaced, so it compares the service's list with
				// the old one: the service is updated when it has no list or was on this screen's
				// list.
				boolean needSync = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameList(playlist));


				// The modes are read before the swap so the new list keeps the user's repeat and
				// shuffle settings rather than those stored with it.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio582181_PlaylistManager
						.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;


					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after loading writes the applied modes back to the playlist
					// file.
					savePlaylist();

					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}


					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved playlist to load, one is built by expanding the resource arrays.
				expandPlaylist();

			} else if ("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {


				// Same steps as a load, without a save here, because the expand request already
				// asks the manager to save afterwards.
				boolean needSync = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameList(playlist));


				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedList = Audio582181_PlaylistManager
						.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;


					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returns no list, so it cannot spin
				// forever.
				stopRefreshSpinner();

			} else if ("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra must name a PlaylistStatus constant; only an expansion error
				// needs action here.
				String status = intent
						.getStringExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS");
				if (status != null) {

					switch (PlaylistStatus.valueOf(status)) {

					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the track it is currently on
	private void syncServicePlaylist(final Playlist newList) {
		// Callers assign the playlist field before calling, so comparing the service's list with
		// the field asks whether the service already holds the new object; if so, no index
		// matching is needed.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareCompare();
				if (!servicePlaylist.isSameObject(playlist)) {
					// When the service plays an unrelated list, it is left alone.
					if (!servicePlaylist.isSameList(newList)) {
						return;
					}
					// The service's index is trusted only if it still points at the item the
					// service reports as current; otherwise the item is searched for in the new
					// list, first by item and then by URI. For example, if the current item moved
					// from index 3 to 5, the new list's index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An item that cannot be found leaves the new list's current index as it was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// Copying the service's playback state lets the rows draw the current track's
				// state.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the playlist manager to load the saved file; maxAgeMillis is sent as the maximum age, 0
	 * from onCreate while track info is shown or being fetched, one day otherwise. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.action.LOAD", null,
				this, Audio582181_PlaylistManager.class);
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
				Audio582181_PLAYLIST_FILE);
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The current playlist is handed to the manager through its static setter before the save
	 * request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.action.SAVE", null,
				this, Audio582181_PlaylistManager.class);
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
				Audio582181_PLAYLIST_FILE);
		Audio582181_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Negative positions from the adapter are ignored; any other position plays that track.
	 */
	@Override
	public final void onTrackSelected(final int position) {

		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Cases that need a service which is not bound fill in intent, and that intent is started once
	 * after the switch; each handled case returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// The group id carries the request kind and the item id carries the track position, as
		// added in onCreateTrackContextMenu.
		int menuRequestCode = item.getGroupId();
		int menuItemPosition = item.getItemId();
		Intent intent = null;

		// An item id of -1 carries no track position, so the base class handles it.
		if (menuItemPosition != -1) {
			switch (menuRequestCode) {

			// Setting a sound takes up to two permission steps: write-settings first, then storage
			// permission, and only then setRingtone.
			case PHONE_SERVICES_REQUEST:

				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(PHONE_SERVICES_REQUEST,
								menuItemPosition);
					} else {
						handleWriteSettingsPermission(PHONE_SERVICES_REQUEST, menuItemPosition);
					}
				}
				break;

			case NOTIFICATION_SOUND_REQUEST:

				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(NOTIFICATION_SOUND_REQUEST,
								menuItemPosition);
					} else {
						handleWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, menuItemPosition);
					}
				}
				break;

			case ALARM_SOUND_REQUEST:

				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(ALARM_SOUND_REQUEST,
								menuItemPosition);
					} else {
						handleWriteSettingsPermission(ALARM_SOUND_REQUEST, menuItemPosition);
					}
				}
				break;

			// Shares a text line for the chosen track through the system share sheet.
			case 4:

				if (shareMenuEnabled) {
					String trackText = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(menuItemPosition);
						if (selectedItem != null) {
							trackText = formatNowPlaying(selectedItem);
							if (trackText.length() == 0) {
								String appName = AppNames.getName(
										Audio582181.this,
										appNameResId);
								trackText = getString(
										R.string.listening_to, appName);
							}
						} else {
							Toast.makeText(
									Audio582181.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio582181.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (trackText != null) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								trackText);
						startActivity(shareIntent);
					}
				}
				break;

			// Downloads a track and plays it when done: the cache service receives a pending play
			// intent for this track, which carries a pending playlist-load intent for the same
			// playlist file.
			case 11:

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemPosition);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh id from IdGenerator;
						// PendingIntent.getService treats intents that differ only in extras as
						// the same one, so distinct request codes keep one track's play request
						// from replacing another's.
						int requestId = IdGenerator.nextId();
						Playlist queueList = playlist;
						String title = selectedItem.title;

						Intent playIntent = new Intent(
								"com.dralerio.tembangkenanganoffline.audio.action.PLAY", null,
								Audio582181.this,
								AudioService.class);
						playIntent.putExtra(
								"com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX",
								menuItemPosition);
						playIntent.putExtra(
								"com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE",
								0);
						if (queueList != null) {
							playIntent.putExtra(
									"com.dralerio.tembangkenanganoffline.extra.PLAYLIST_ID",
									queueList.id);
						}
						playIntent.putExtra(
								"com.dralerio.tembangkenanganoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio582181_PlaylistManager.getPrefsName());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.dralerio.tembangkenanganoffline.extra.TITLE",
									title);
						}

						Intent loadIntent = Audio582181_PlaylistManager
								.createLoadIntent(Audio582181.this, Audio582181_PLAYLIST_FILE);
						playIntent.putExtra(
								"com.dralerio.tembangkenanganoffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										Audio582181.this,
										IdGenerator.nextId(),
										loadIntent,
										0));

						PendingIntent pendingIntent = PendingIntent
								.getService(
										Audio582181.this,
										requestId,
										playIntent,
										0);

						if (pendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise the service is started with a DOWNLOAD intent that carries
							// the same autoplay intent.
							if (cacheService != null) {
								cacheService.downloadItem(
										selectedItem.uri,
										false, true,
										pendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.dralerio.tembangkenanganoffline.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra(
										"com.dralerio.tembangkenanganoffline.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									Audio582181.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// Plain download without autoplay; when the cache service is unbound the DOWNLOAD
			// intent is started after the switch.
			case 12:

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemPosition);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent(
									"com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dralerio.tembangkenanganoffline.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra(
									"com.dralerio.tembangkenanganoffline.extra.AUTOPLAY",
									false);
						} else {
							cacheService.download(selectedItem.uri);
						}
					}
				}

				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:

				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(menuItemPosition);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}

				break;

			case 14:
			case 15:

				playTrack(menuItemPosition);

				getEventPrefix();
				getActivityTitleForAnalytics();

				break;

			// Pause and stop apply only when this row is the current track of the list the service
			// is playing.
			case 16:

				if (audioService != null &&
						playlist != null) {
					boolean isCurrent = playlist.isSameList(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(menuItemPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null,
								Audio582181.this, audioService.getClass());
					}
				}

				break;

			case 17:

				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameList(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(menuItemPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getStopAction(), null,
								Audio582181.this, audioService.getClass());
					}
				}

				break;

			// Rewinds the current track to 0 and clears its stored cache value; for any other row
			// only the stored value is cleared.
			case 18:

				if (audioService != null && playlist != null) {
					boolean refreshAdapter = false;
					boolean isCurrent = playlist.isSameList(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(menuItemPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemValue(
									playlist.getItemUri(menuItemPosition), 0);
						}
						refreshAdapter = true;

					} else if (cacheService != null) {
						cacheService.setItemValue(
								playlist.getItemUri(menuItemPosition), 0);
						refreshAdapter = true;
					}

					if (refreshAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Deletes the cached copy, through the bound service or with a DELETE intent started
			// after the switch.
			case 19:

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemPosition);
					if (selectedItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI",
									selectedItem.uri);
						} else {
							cacheService.deleteCache(selectedItem.uri);
						}
					}
				}

				break;

			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual lookup.
			case 6:

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemPosition);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
			}

			if (intent != null) {
				startService(intent);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request, then sets the sound at once if storage permission is held;
	 * otherwise it asks for the permission, and the result arrives in onRequestPermissionsResult
	 * under the same request code.
	 */
	private void handleStoragePermission(final int requestCode, final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int check;

		check = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (check != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog shares one click handler for both buttons: OK requests the
				// permission, any other button clears the pending request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
										 final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
										.requestPermissions(
												Audio582181.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// The switch reads pendingRequestCode, which was set from requestCode at the top, and
			// the pending pair is cleared afterwards.
			switch (pendingRequestCode) {

			case PHONE_SERVICES_REQUEST:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_SOUND_REQUEST:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_SOUND_REQUEST:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen that grants this package write-settings access; onActivityResult
	 * checks again and continues to the storage step.
	 */
	private void handleWriteSettingsPermission(final int requestCode,
											   final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
										final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.dralerio.tembangkenanganoffline"));
							startActivityForResult(intent,
									WRITE_SETTINGS_REQUEST);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Starts SetRingtoneService with the item, the playlist folder and the sound type after
	 * checking storage, the position, that the track is not a live stream and, for ringtones only,
	 * that the device has a phone.
	 */
	private void setRingtone(final int menuItemPosition, final int type) {

		if (isExternalStorageMounted()) {

			String typeName;
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(menuItemPosition) ?
						playlist
								.getItem(menuItemPosition) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						typeName = getSoundTypeName(type);
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										typeName), Toast.LENGTH_LONG).show();
						return;
					}

					// Without telephony a ringtone cannot be set, but notification and alarm
					// sounds still can.
					if (!hasPhoneService() &&
							type == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
					intent.putExtra(
							"com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(type);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android M (API 23) there is no separate write-settings grant, so it counts as held.
	 */
	private boolean canWriteSettings() {
		boolean writeable = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeable = Settings.System.canWrite(this);
		}

		return writeable;
	}

	/**
	 * The time, title and seek-bar helpers look their views up lazily because onStop and playTrack
	 * null the cached references.
	 */
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(final String name) {
		statusText = name;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(name);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing until the time view has been found.
	 */
	private void resetTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again on every call; with the service on this screen's list the
	 * controls are filled from the service, otherwise they show the no-track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so progress values are in the same units
					// as the service's positions.
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when there is none yet or it reads no-track,
					// so an error or other status text stays visible.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the one-second poller, which keeps itself going while the service
					// plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service plays this screen's
				// list; programmatic setProgress calls do not.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Reached when there is no service or it plays another list: controls are disabled and
			// reset, and the list is redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sets a blank placeholder playlist with this screen's folder and modes as the manager's
	 * current list, then asks the manager to fill it from the four resource arrays and save it;
	 * the result comes back as PLAYLIST_EXPANDED or an ERROR status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio582181_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.folder = "Audio582181/playlist_0";
		expander.source =
				Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio582181_PlaylistManager
				.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio582181_track_files);
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio582181_track_titles);
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio582181_track_descriptions);
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio582181_track_types);
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
				Audio582181_PLAYLIST_FILE);
		intent.putExtra(
				"com.dralerio.tembangkenanganoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist, restores the saved
	 * scroll position, and then handles a pending auto-play or restart.
	 */
	private void refreshAdapter() {

		if (recyclerView == null){
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, Audio582181.this,
					Audio582181.this, playlist, R.layout.audio_list_row_audio582181));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();


		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				// A track is started only when the service is stopped, or paused on a different
				// list, so a session already running on this list is not interrupted; the
				// auto-play request is cleared either way.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else {
				if (!restartPending) {
					return;
				}
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}

			restartPending = false;
		}
	}

	/**
	 * Repeat and shuffle preferences are shared by name with any code that opens the same
	 * preferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dralerio.tembangkenanganoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins and defaults to OFF when none was saved; the playlist or service
	 * value is used only when the preferences object is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			mode = RepeatMode.OFF;
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService
						.getRepeatMode();
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			mode = ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService
						.getShuffleMode();
			}
		}
		return mode;
	}

	/**
	 * A stored string that is not a RepeatMode constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private RepeatMode loadRepeatPref() {
		RepeatMode mode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			mode = RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		return mode;
	}

	private ShuffleMode loadShufflePref() {
		ShuffleMode mode = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			mode = ShuffleMode.valueOf(preferences.getString(
					"PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	/**
	 * One handler serves both buttons and tells them apart by the which argument; leaving with
	 * back or an outside touch goes to cancelHandler instead.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener confirmHandler,
								   final DialogInterface.OnCancelListener cancelHandler) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmHandler)
				.setNegativeButton(android.R.string.cancel, confirmHandler)
				.setOnCancelListener(cancelHandler).create()
				.show();
	}

	/**
	 * Builds the share line: the title with any artist, album and year in parentheses, then the
	 * URI when it can be shared, all wrapped in the listening_to string. For example, title Song,
	 * artist Band and year 1990 give "Song (Band, 1990)"; with no title the URI alone is used.
	 */
	private String formatNowPlaying(final AudioItem selectedItem) {
		String trackText = "";

		if (selectedItem != null) {

			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;

				String artist = selectedItem.artist;
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}

				String album = selectedItem.album;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}

				String year = selectedItem.year;
				if (year != null && year.length() > 0) {
					haveYear = true;
				}

				if (haveArtist || haveAlbum || haveYear) {
					String text = title + " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else {
						if (haveAlbum) {
							text += album;
							if (haveYear) {
								text += ", " + year;
							}
						} else {
							if (haveYear) {
								text += year;
							}
						}
					}
					title = text + ")";
				}

				if (selectedItem.isShareableUrl()) {
					trackText = (title.length() > 0 ? title + " " : title) + selectedItem.uri;
				} else {
					trackText = title;
				}
			} else {
				String uri = selectedItem.uri;
				if (uri != null && uri.length() > 0) {
					trackText = selectedItem.uri;
				}
			}
		}

		return getString(R.string.listening_to,
				trackText);
	}

	/**
	 * False whenever either the service or the playlist is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean matched = false;

		if (audioService != null && playlist != null) {
			matched = playlist.isSameList(
					audioService.getPlaylist());
		}

		return matched;
	}

	/**
	 * A missing telephony service is treated as having a phone; only a PHONE_TYPE_NONE report
	 * counts as no phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = false;

		TelephonyManager manager = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		if (manager == null) {
			hasPhone = true;
		} else {
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = true;
			}
		}
		return hasPhone;
	}

	/**
	 * With no menu item yet, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean isStopped = true;

		if (refreshItem != null) {
			isStopped = false;
			MenuItemCompat.expandActionView(refreshItem);
		}

		startProgressWhenReady = isStopped;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Reads listIndex from this activity's own preferences, defaulting to the first row.
	 */
	private void restoreListPosition() {

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Shuffles this screen's list when switching to SHUFFLE; the service's list is shuffled too
	 * only when hasSameOrder reports its order differs from the screen's list.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean needsShuffle = playlist != null ?
						!servicePlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE, the key loadShufflePref reads.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores it under REPEAT_MODE for
	 * loadRepeatPref.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one toast, so a new message replaces the text of one still on screen.
	 */
	private void showToast(final String message) {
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
	 * OFF uses the inactive color and returns early; ONE_TRACK and ALL_TRACKS end with the accent
	 * color, since the primary-color filter set for ALL_TRACKS is replaced by the final
	 * setColorFilter.
	 */
	private void updateRepeatIndicator(final RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = inactiveColor;

			switch (mode) {
			case ONE_TRACK:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				indicator.setColorFilter(color);
				color = accentColor;
				break;

			case OFF:
			default:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only SEQUENTIAL resets the icon; SHUFFLE just recolors the current icon with the accent
	 * color.
	 */
	private void updateShuffleIndicator(final ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = inactiveColor;

			switch (mode) {
			case SHUFFLE:
				color = accentColor;
				break;

			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(color,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is reported and the
	 * service plays this screen's list.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean showPause = false;

		if (isPlaying) {
			showPause = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A selectedColor of -1 means derive the accent color from the toolbar theme's primary color;
	 * the inactive color is then derived from the accent color and applied to the shuffle and
	 * repeat indicators.
	 */
	private void applyThemeColors(final int selectedColor) {

		if (selectedColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = selectedColor;
		}

		inactiveColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(this, theme), accentColor);
		}


		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}


		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}



	/**
	 * A swatch of -1 leaves the control bar background unchanged, but the page color is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor,
										final int pageColor) {

		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(pageColor);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores saved dialog and status state, and then either starts a
	 * manager load or builds the playlist synchronously from resources.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio582181_activity_title);

		// With an inflated id of NO_ID the inflated controls keep their own ids, which the
		// findViewById calls below rely on.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, as the list is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNames.getNameResId(this);
		}

		boolean gettingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// The keys here must match those written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");

			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) { gettingTrackInfo = true; }

			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");

			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle
					.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation does not start the
		// track again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		restartPending = false;


		// When the manager is idle an expandable list is loaded from file; otherwise the list is
		// built from the resource arrays now and shown at once.
		if (!Audio582181_PlaylistManager.isLoading(this)) {


			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio582181_track_types,
							R.array.Audio582181_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is used while track info is involved, and one day otherwise.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : ONE_DAY_MILLISECS);

			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio582181/playlist_0";
				expander = expander.fromResources(this,
						R.array.Audio582181_track_files,
						R.array.Audio582181_track_titles,
						R.array.Audio582181_track_descriptions,
						R.array.Audio582181_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshAdapter();
			}

		} else {
			// While the manager is already busy, its broadcast will deliver the playlist; only the
			// spinner is started when it is expanding.
			if (bundle == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio582181_track_types,
								R.array.Audio582181_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio582181_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds both services and registers the three local receivers; each step is guarded so a
	 * repeated onStart does not bind or register twice, and onStop undoes all of them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindInProgress) {

			bindInProgress = true;

			// Binding with the START action does not itself start playback; playback requests go
			// through startService.
			Intent intent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}


		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}

		// Shows whatever state is known now; onServiceConnected refreshes again once the service
		// arrives.
		updatePlaybackUi();
	}

	/**
	 * On returning to the screen an expandable list is refreshed from the manager's last status:
	 * expanded lists are expanded again and saved ones reloaded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio582181_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so refreshAdapter can restore it.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters the receivers; cached views are dropped so the lazy
	 * helpers look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();


		if (playlistExpandable && !Audio582181_PlaylistManager
				.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindInProgress = false;

		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}


		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}


		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A lookup still running is cancelled so its callback does not show a dialog for a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For the info dialog each section is filled, or hidden when its text is empty; for the
	 * progress dialog the matching info lookup is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tV;
		View vHeader;
		View vLine;
		ScrollView scroller;

		switch(id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					tV = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (tV != null) {
						String title = trackTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						tV.setText(title);
					}

					vHeader = trackInfoView
							.findViewById(R.id.artist_heading);
					vLine = trackInfoView
							.findViewById(R.id.artist_line);
					tV = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tV != null) {
							tV.setText(trackArtist);
							tV.setVisibility(View.VISIBLE);
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tV != null) {
							tV.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView
							.findViewById(R.id.album_heading);
					vLine = trackInfoView
							.findViewById(R.id.album_line);
					tV = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tV != null) {
							tV.setText(trackAlbum);
							tV.setVisibility(View.VISIBLE);
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tV != null) {
							tV.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView
							.findViewById(R.id.year_heading);
					vLine = trackInfoView
							.findViewById(R.id.year_line);
					tV = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tV != null) {
							tV.setText(trackYear);
							tV.setVisibility(View.VISIBLE);
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tV != null) {
							tV.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					vLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					tV = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tV != null) {
							tV.setText(trackShoutcast);
							tV.setVisibility(View.VISIBLE);
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tV != null) {
							tV.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView
							.findViewById(R.id.description_heading);
					vLine = trackInfoView
							.findViewById(R.id.description_line);
					tV = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tV != null) {
							tV.setText(trackDescription);
							tV.setVisibility(View.VISIBLE);

							// Restore the scroll position saved with the instance state
							scroller = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							if (scroller != null) {
								final ScrollView fScrollView = scroller;
								scroller.post(new Runnable() {
									@Override
									public void run() {
										fScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tV != null) {
							tV.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Runs each time the progress dialog is prepared, including after recreation with a
			// restored trackInfoItem, so a lookup is started again.
			case DIALOG_TRACK_INFO_PROGRESS:
				final AudioItem selectedItem = trackInfoItem;
				if (selectedItem != null) {

					if (selectedItem.type.isLiveStream()) {
						// A stream whose page failed before skips the network lookup and shows the
						// dialog without metadata.
						if (isDifferentFromLastHtml(selectedItem.uri)) {
							trackInfoItem = selectedItem;
							LiveStreamInfoTask.Listener callback = new LiveStreamInfoTask.Listener() {
								@Override
								public void onMetadataResult(MetadataResult result) {
									showTrackInfo(selectedItem, result, null);
								}

								@Override
								public void onError(String url, int code) {
									// A bad url or an unreadable page is not asked for again.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
								}
							};
							LiveStreamInfoTask infoTask = new LiveStreamInfoTask(
									callback);
							trackInfoTask = infoTask;
							infoTask.execute(selectedItem.uri);
						} else {
							showTrackInfo(selectedItem, MetadataResult.empty(), null);
						}
					} else {
						trackInfoItem = selectedItem;
						InfoCallback callback = new InfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(selectedItem, MetadataResult.empty(), info);
							}
						};
						// Bundled assets are read through an asset file descriptor; any other item
						// is read from its URI.
						if (selectedItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String assetPath = selectedItem.uri;
								// A relative asset path is prefixed with the folder: song.mp3
								// becomes Audio582181/playlist_0/song.mp3 when the playlist is
								// null.
								String folder = playlist != null ? playlist.folder : "Audio582181/playlist_0";
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								assetTask.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											Toast.makeText(Audio582181.this,
													R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(selectedItem.uri);
						}
					}
				} else {

					// With no item to look up, the progress dialog closes and a no-track message
					// is shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								Toast.makeText(Audio582181.this,
										R.string.no_current_track, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Each dialog is built once per id and reused until removeDialog; cancelling the progress
	 * dialog cancels the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			case DIALOG_TRACK_INFO:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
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
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * The refresh entry exists only for manager-built playlists, and a spinner requested earlier
	 * starts once the menu is ready.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Repeat items are handled only when a playlist exists; shuffle items also reach the base
	 * class because handled stays false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getEventPrefix();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.share:
			// Prefers the service's now-playing text when it has a track, adds the track URI when
			// it can be shared, and falls back to the app name.
			String trackText = "";

			if (audioService != null && audioService.hasTrack()) {
				String currentTrack = audioService.getNowPlayingText();

				if (currentTrack != null && currentTrack.length() > 0) {

					String noTrack = getString(R.string.no_track);
					if (!currentTrack.equals(noTrack)) {
						trackText = getString(
										R.string.listening_to,
										currentTrack);
					}
				}

				AudioItem selectedItem = audioService
						.getCurrentItem();
				if (selectedItem != null && selectedItem.isShareableUrl()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += selectedItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						trackText = formatNowPlaying(selectedItem);
					}
				}
			}
			if (trackText.length() == 0) {
				String appName = AppNames.getName(Audio582181.this,
						appNameResId);
				trackText = getString(R.string.listening_to, appName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					trackText);
			startActivity(intent);

			handled = true;
			break;

		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();

				int menuItemId;
				switch (mode) {
				case SHUFFLE:
					menuItemId = R.id.shuffle_mode_on;
					break;

				case SEQUENTIAL:
				default:
					menuItemId = R.id.shuffle_mode_off;
				}

				MenuItem modeItem = subMenu.findItem(menuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();

				int menuItemId;
				switch (mode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem modeItem = subMenu.findItem(menuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while it is showing; otherwise
	 * the earlier value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle toSave) {

		super.onSaveInstanceState(toSave);

		if (trackInfoItem != null) {
			toSave.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		toSave.putString("LastBad7Html", lastBadHtml);

		toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		toSave.putString("TrackInfoTitle", trackTitle);
		toSave.putString("TrackInfoAlbum", trackAlbum);
		toSave.putString("TrackInfoArtist", trackArtist);
		toSave.putString("TrackInfoYear", trackYear);
		toSave.putString("TrackInfoShoutcast", trackShoutcast);
		toSave.putString("TrackInfoDescription", trackDescription);

		toSave.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		toSave.putBoolean("NeedRefreshAction", needRefreshAction);
		toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);

		toSave.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle toRestore) {
		super.onRestoreInstanceState(toRestore);
	}


	/**
	 * Each entry's group id encodes the action and its item id the track position, which
	 * onContextItemSelected decodes; the ringtone entry is offered only on devices with a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				contextMenu.setHeaderTitle(selectedItem.title);
				contextMenu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}


			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(PHONE_SERVICES_REQUEST, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				contextMenu.add(NOTIFICATION_SOUND_REQUEST, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				contextMenu.add(ALARM_SOUND_REQUEST, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * After the write-settings screen the grant is checked again; when it is held the pending
	 * request continues to the storage step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * grantResults can be empty when the request is interrupted, so length is checked first; the
	 * pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {

		case PHONE_SERVICES_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case NOTIFICATION_SOUND_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case ALARM_SOUND_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control-bar buttons; most playback commands go to the service as intents rather
	 * than direct calls.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or track 0 when there is no playlist.
				int track = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", track);
				intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}

		} else if (id == R.id.prev) {
			// Previous and next go to the service when it plays this screen's list; otherwise they
			// only move the highlighted row locally.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));

			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));

			} else if (playlist != null) {
				playlist
						.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));

			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			RepeatMode mode = getRepeatMode();

			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}
}
