package com.dralerio.tembangkenanganoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.tembangkenanganoffline.Playlist.PlaylistExpander;
import com.dralerio.tembangkenanganoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio582198_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;	
	private static Playlist currentPlaylist;

	/**
	 * The action prefix differs from EXTRA_PREFIX, so action strings and extra keys never collide
	 * even with matching suffixes.
	 */
	private static final String ACTION_PREFIX = "com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.dralerio.tembangkenanganoffline.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLISTID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_STATUS_PREFERENCES_FILENAME = "com.dralerio.tembangkenanganoffline.Audio582198.PlaylistManager";
	private static final String PLAYLIST_STATUS_PREFERENCES_STATUSID = "STATUS";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistLoader fileHandler;
	private volatile PlaylistExpander expander;
	/**
	 * Status, but might be inaccurate from other threads
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Cancelled, but might be inaccurate from other threads
	 */
	private volatile boolean cancelled;

	public Audio582198_PlaylistManager() {
		super("Audio582198_PlaylistManager");
	}

	/*
	 * Methods for clients
	 */

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Creates an intent to load a playlist
	 * @param context Caller context
	 * @param filename Playlist file name
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio582198_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
	    // A zero max age turns off the staleness check in loadPlaylist, so an explicit load always
	    // reads the file whatever its age.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    
	    return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Stores a playlist memory object. If passed null, lets go of the playlist it's referencing.
	 * @param playlist New playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	
	/**
	 * Returns true if we are expanding, based on the shared preference value
	 * Note that the value may become obsolete in other threads while a thread is executing. 
	 * @param context Caller context
	 * @return True if expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if we are loading or expanding, based on the shared preference value
	 * Note that the value may become obsolete in other threads while a thread is executing. 
	 * @param context Caller context
	 * @return True if loading or expanding, false if idle
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if we are saving or expanding, based on the shared preference value
	 * Note that the value may become obsolete in other threads while a thread is executing. 
	 * @param context Caller context
	 * @return True if saving or expanding, false if idle
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 *  Methods to run in the thread of this IntentService
	 */

	/**
	 * Loads a playlist file into a memory object. Called from IntentService.
	 * @return Playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		final long curMillisecs;
		long ageMillisecs;
		Playlist playlist = null;
		// A fresh loader per call, so cancellation state from an earlier load never carries over.
		fileHandler = new PlaylistLoader();

		if (fileHandler != null) {
			try {
				// Check if maxAge is specified and if it's exceeded
			    curMillisecs = System.currentTimeMillis();
	
			    fileHandler.open(this, filename);				
			    if (fileHandler.isCancelled() || fileHandler.isFailed()) {
			    	setStatus(fileHandler.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			    	return playlist;
			    }
			    // Age is measured against the loader's timestamp; e.g. timestamp 1000 and now 5000
			    // gives an age of 4000 ms.
			    ageMillisecs = curMillisecs - fileHandler.timestamp; 
	
			    // A negative age means a timestamp in the future, also treated as stale. With a
			    // one-day limit of 86400000 ms, an age of 90000000 is stale.
			    if (maxAgeMillisecs > 0 &&
			       (ageMillisecs < 0 ||
			        ageMillisecs > maxAgeMillisecs)) {
			    	setStatus(PlaylistStatus.STALE);
			    	return playlist;
			    }			    
			    
			    playlist = fileHandler.readPlaylist(this);
			    setStatus(PlaylistStatus.FRESH);
			    // The audio service is told before the caller broadcasts the load result.
			    AudioService.onPlaylistLoaded(playlist);
		      } catch (FileNotFoundException e) {
		    	  setStatus(PlaylistStatus.NOT_FOUND);
		      } catch (IOException e) {
		        e.printStackTrace();		    	  
		    	  setStatus(PlaylistStatus.ERROR_LOADING);
		      }
		  }
		return playlist;
	}

	/**
	 * Saves a playlist object into a playlist file. Called from IntentService.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Null playlist, null name and empty name all fall through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new PlaylistLoader(playlist);
		  
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, filename);				
				// The saved broadcast goes out only after the status is written, so receivers
				// reading the status see SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * UTILITY METHOD TO GET INFO ABOUT CURRENT PLAYLIST
	 */

	/**
	 * Restores the current playlist status
	 * @param prefsContext Caller context
	 * @return Current playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper prefsContext) {
		final SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Status lives in shared preferences so other components and a new service instance can
		// read it.
		prefs = prefsContext.getSharedPreferences(PLAYLIST_STATUS_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_PREFERENCES_STATUSID)) {
				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFERENCES_STATUSID, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/*
	 * PRIVATE UTILITY METHODS
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preference write, so broadcasts built right after use
		// the new status.
		this.status = status;
		saveStatus(PLAYLIST_STATUS_PREFERENCES_STATUSID, status);
	}
	
	/**
	 * Broadcasts when a playlist has been saved
	 * @param filename Filename of saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {		
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
				
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * Saves a single playlist status item to shared preferences.
	 * @param key Status type
	 * @param value New status value
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;
		
		prefs = getSharedPreferences(PLAYLIST_STATUS_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit() writes synchronously, so the status is on disk before the next
				// broadcast or step runs.
				prefsEditor.commit();
			}
		}
	}
		
	/**
	 * Broadcasts errors and cancellations of playlist actions, with the current status
	 * @param filename Name of playlist file
	 * @param playlistId id of original playlist
	 */
	private void broadcastError(String filename, String playlistId) {		
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included so receivers can tell not-found, stale, cancelled and
		// failed apart.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLISTID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }
    
    @Override
    public void onDestroy() {
    	// A running save is never cancelled here, so destroying the service mid-save does not flag
    	// the loader as cancelled.
    	if (status != PlaylistStatus.SAVING) {
        	if (fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
        		fileHandler.state = PlaylistLoader.LoaderState.CANCELLED;
        	}
	    }

	    if (expander != null) {
		    if (expander.isRunning() || expander.isPending()) {
		    	expander.cancel();			        
			}
		}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // The one-day default applies only when the extra is absent; createLoadIntent
			    // always sends 0.
			    final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				final Playlist newPlaylist;
				
				// An empty or missing file name fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Confirm we were not cancelled before completing
				if (cancelled ||
					(fileHandler != null && fileHandler.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is replaced only on success, so a failed
						// load keeps the old one.
						Audio582198_PlaylistManager.setCurrentPlaylist(newPlaylist);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLISTID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
				else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here tells why no playlist came back, for example STALE or
					// NOT_FOUND.
					notLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a concurrent setCurrentPlaylist cannot change the playlist
				// mid-expansion.
				final Playlist curPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String newFilename;
		
				if (curPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}				

				final String curPlaylistId = curPlaylist.id;
				
				// A missing resource id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for id 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				newFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveNewPlaylist = false;
				// A null file name still passes this check, so the save flag is read; savePlaylist
				// then rejects the null name.
				if (!"".equals(newFilename)) {
					saveNewPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Now actually expand, and do the saving if it got completed and was not cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylist.id);						
					return;
				}
				else if (curPlaylist != null) {
					final Resources resources;
					if ((resources = getResources()) != null) {
						expander = new PlaylistExpander(curPlaylist.id, curPlaylist.ownerClassName);					
						
						if (expander != null) {
							// Get the expandable parameters from the resource file
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Make sure the other parameters are copied from the current playlist
							expander.folder = curPlaylist.folder;
							expander.repeatMode = curPlaylist.repeatMode;
							expander.shuffleMode = curPlaylist.shuffleMode;
							expander.context = this;
							
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Deal with cancellation detected during expansion
				if (expander != null && expander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylistId);
					return;
				}

				// Set the new playlist in memory and broadcast its id
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service gets the expanded playlist before it is made current.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio582198_PlaylistManager.setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLISTID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);											
					}

					// Save if requested																					
					if (newPlaylist != null && saveNewPlaylist) {
						savePlaylist(newPlaylist, newFilename);
						return;
					}
					else {
						return;
					}
				}
				
				// Otherwise, can't expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, curPlaylistId);	
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
			// otherwise if action unknown, or if cancelled, ignore
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so
				// cancellation reaches a job already running in onHandleIntent.
				cancelled = true;
		    	if (fileHandler != null) {
	        		fileHandler.state = PlaylistLoader.LoaderState.CANCELLED;
        		}
		        if (expander != null) {
		        	expander.cancel();
		        }
		        // stopSelf() triggers onDestroy, which cancels the loader and expander again
		        // unless a save is running.
		        stopSelf();
			}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
