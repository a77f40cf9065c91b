/*
 * Shows one audio playlist as a scrolling track list with a bar of playback controls, and drives
 * playback by sending action intents to a bound AudioService while a bound AudioCacheService keeps
 * per-track download and play states. The playlist is either built at once from resource arrays
 * or, when it must be expanded, produced by Audio628253_PlaylistManager, whose load, expand and
 * save results come back as local broadcasts that replace the playlist field and pass it to the
 * service. onCreate builds or requests the list, onStart binds both services and registers the
 * receivers, the connection callbacks reconcile the activity's list with the service's and start
 * any requested track, and onStop undoes the bindings and registrations. Shuffle and repeat modes
 * are kept in shared preferences and copied onto both lists. A track's context menu opens info
 * dialogs, shares it, manages its download and sets it as a ringtone, notification or alarm sound
 * once the needed permissions are granted.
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
 * Acts as the click listener for the control buttons and as the adapter's listener for row taps
 * and row context menus. Its fields are shared by the UI callbacks, the handler posts, the
 * broadcast receivers, the info listeners and the cache sync task, which reads the playlist and
 * both services through an explicit activity reference.
 */
public class Audio628253 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
   /**
    * Returned as the analytics activity type, and lower-cased with "_event" appended by
    * getEventName.
    */
   private static final String PICKER_TYPE = "Audio";
   /**
    * Name of the saved playlist file, passed to the playlist manager for every load, save and
    * expand request and for the load intent that is attached to a download-and-play request.
    */
   private static final String PLAYLIST_FILE = "Audio628253_playlist.json";
   /**
    * On cache service connection this file is selected first and CACHE_PREFS is merged into it
    * afterwards; the calls happen in that order.
    */
   private static final String CACHE_FILE = "audio_cache.dat";
   private static final String CACHE_PREFS = "Audio628253_cache.dat";
   /**
    * Folder given to every PlaylistExpander built here, and the fallback prefix for asset paths in
    * onPrepareDialog when no playlist is loaded yet.
    */
   private static final String PLAYLIST_FOLDER = "Audio628253/playlist_4";
   /**
    * Preferences file that getAudioPrefs opens; it stores the shuffle and repeat modes under the
    * two keys below as enum constant names.
    */
   private static final String PREFS_SETTINGS = "com.dralerio.tembangkenanganoffline.AudioActivity";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   /**
    * Set only by onToolbarSwatchReady when the swatch color is not -1, and used as the background
    * of the playback control bar.
    */
   private int toolbarSwatchColor;
   private static boolean showDefaultFlag = true;

   /**
    * Last text passed to setTrackTitle, even when the title view was not found. It is saved in the
    * instance state, and comparing it with the no_track string decides whether the Stopped and
    * now-playing handlers blank the title and whether updatePlaybackUi refreshes it.
    */
   private String statusText;

   /**
    * Obtained in onCreate; onStart and onStop use it to register and unregister the three
    * receivers, so it must be set before onStart runs.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Each receiver field is non-null exactly while that receiver is registered: onStart creates
    * and registers it only when null, and onStop unregisters it and sets it back to null.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Inflated once in onCreateDialog for dialog 2 and filled on each onPrepareDialog;
    * onSaveInstanceState reads the scroll offset of its scroll view while the dialog is showing.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset restored in the info dialog by a posted scrollTo; it is reset to 0
    * whenever new info is loaded, so only a restored dialog reopens mid-text.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings feed dialog 2; a null or empty value hides that section, including its
    * heading and divider line.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched behind progress dialog 3. It is saved in the instance state
    * and restored in onCreate, and cleared when a result arrives, the fetch fails or the progress
    * dialog is cancelled.
    */
   AudioItem pendingInfoItem;
   /**
    * Running info task, cancelled with interruption when the progress dialog is cancelled and in
    * onDestroy.
    */
   InfoLoadTask infoTask;
   /**
    * Set by LiveInfoListener.onError and saved under "LastBad7Html". Live-stream info is not
    * requested again for this path; the dialog opens with empty metadata instead. Declared
    * volatile, so reads see the latest write from any thread.
    */
   volatile String lastBadInfoUrl;
   /**
    * True when Playlist.isExpandable reports that the list must come from the playlist manager. It
    * enables the refresh action, the save in onStop and the reload in onRestart, and it is kept in
    * the instance state.
    */
   private boolean playlistExpandable;
   /**
    * Reset to false in onCreate. When true, the service connection or refreshList plays index 0
    * once and clears it.
    */
   private boolean autoPlayFirstTrack;
   /**
    * Set when a configuration instance is retained and cleared again in onPause.
    */
   private boolean retainingConfig;

   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * Static, so a single checker is shared by every instance of this activity; isParentReachable
    * queries it.
    */
   private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
   /**
    * The refresh menu item, or null when the menu has not been built or has no refresh action;
    * showRefreshAction and hideRefreshAction expand and collapse its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request to show refresh progress made before the menu item existed;
    * onCreateOptionsMenu replays it, and the value survives recreation through the instance state.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item; set in onCreate for expandable playlists and
    * saved in the instance state.
    */
   private boolean needRefreshAction;
   /**
    * These flags are all true here. They gate the matching context menu entries and actions, and
    * showShareItem decides whether the share action stays in the options menu.
    */
   private boolean allowRingtone = true;
   private boolean allowNotificationSound = true;
   private boolean allowAlarmSound = true;
   private boolean allowShare = true;
   private boolean showShareItem = true;

   // Set to true when we are displaying the dialog that provides
   // the track info that we get either from shoutcast metadata (streaming
   // Internet live shows) or by looking at the metadata in the media file
   // contents (local files, whether bundled in the package or stored on the
   // device).
   boolean showingTrackInfo;

   // May be null while the playlist is being loaded asynchronously.
   private Playlist playlist;
   /**
    * -1 means not yet looked up; onCreate fills it from AppNames, and the share fallback text uses
    * it.
    */
   int appNameResId = -1;
   /**
    * Pending set-as request while permissions are asked for: type 1 is ringtone, 2 notification
    * and 3 alarm, and the type also serves as the permission request code. Both fields return to
    * -1 once the request is done, refused or cancelled.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackPosition = -1;
   /**
    * Read again from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single Toast reused by showToast for every message, so each new text is set on the same
    * object.
    */
   private Toast toast = null;
   /**
    * Both icon colors start from the same constant and are replaced by applyThemeColors; the play
    * controls and texts use onIconColor, and shuffle and repeat are tinted on or off from these
    * two.
    */
   private int onIconColor = -536870913;
   private int offIconColor = -536870913;
   /**
    * Set in onServiceConnected and set to null in onDestroy; onServiceDisconnected changes only
    * serviceBound, so most code tests this field for null instead of the flag.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * Set to true in onStart right after bindService, before the connection arrives, and again on
    * connection, so onStop unbinds even when the service has not connected yet.
    */
   private boolean cacheServiceBound;
   private AudioCacheInterface mediaLoader;
   /**
    * serviceBound is true between connection and disconnection or onStop; serviceBindPending marks
    * a bindService call already made, so onStart and playTrackAt do not bind twice. onStop unbinds
    * if either is set and clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBindPending = false;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Flipped on every blink tick; the next tick applies it to the current time label.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so runnables posted to it from the info
    * listeners run on the UI thread where dialogs and views may be touched.
    */
   private final Handler handler = new Handler();
   private CacheSyncTask cacheSyncTask;

   /**
    * Display rotation read in onCreate.
    */
   private int lastRotation = -1;
   // Track to play once the service and the playlist are ready, or -1
   private int autoPlayTrack = -1;

   /**
    * Keys in the activity's own getPreferences file: the first fully visible row and the
    * playlist's playback state name.
    */
   private static final String PLAYLIST_LIST_INDEX = "listIndex";
   private static final String PLAYLIST_STATE = "playerState";

   /**
    * Connection to the playback service. On connection it refreshes the controls, resumes the
    * paused blink for this list, reconciles the activity's playlist with the service's and plays
    * any track requested at launch.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className,
                                           IBinder iservice
      )
      {
         // The service instance is taken from the binder's serviceReference.
         ServiceBinder binder = (ServiceBinder)iservice;

         audioService = (AudioService)binder.serviceReference.get();

         serviceBound = true;

         // The UI is refreshed before the playlist is reconciled, so the seek bar and buttons
         // match the service's current state even when no playlist has loaded yet.
         updatePlaybackUi();
         // When the service is paused on this list the time label starts blinking at once, as the
         // Paused broadcast would do.
         if (audioService != null && isPlayingThisPlaylist())
         {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
               if (blinkHelper != null)
               {
                  blinkHelper.start();
               }
            }
         }

         // With a loaded list, a non-empty service list that matches it replaces the activity's
         // list, so both refer to one Playlist object and the adapter shows the service's current
         // index and states. An empty or missing service list receives the activity's list
         // instead. A non-empty service list for a different playlist is left alone.
         if (playlist != null && audioService != null)
         {
            Playlist playbackList = audioService.getPlaylist();
            if ((playbackList != null) &&
                (playbackList.size() != 0))
            {
               // loaded a new version using expand url, assign to playback service.
               if (playlist.isSameList(playbackList))
               {
                  playlist = playbackList;
                  // Each hand-over resets the service start position to 0 and turns auto-resume
                  // off.
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(playbackList);
                  }
               }
            }
            else
            {
               // no playback list loaded yet, assign this one
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            // The AutoPlayTrack index from the launching intent wins over autoPlayFirstTrack, and
            // both are cleared so the play happens once; for example AutoPlayTrack 2 plays index 2
            // and sets autoPlayTrack back to -1.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirstTrack = false;
            }
            else if (autoPlayFirstTrack)
            {
               playTrackAt(0);
               autoPlayFirstTrack = false;
            }
         }
         // Indicators are drawn from getShuffleMode and getRepeatMode, which read the saved
         // preferences first.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared here; audioService keeps its reference.
         serviceBound = false;
      }
   };

   /**
    * Connection to the cache service. It selects the cache file, merges the preference file into
    * it and then starts a CacheSyncTask that reconciles each playlist item's cache entry.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className,
                                           IBinder iservice
      )
      {
         ServiceBinder binder = (ServiceBinder)iservice;

         cacheService = (AudioCacheService)binder.serviceReference.get();

         cacheServiceBound = true;
         cacheService.selectFile(CACHE_FILE);
         cacheService.mergeFile(CACHE_PREFS);

         // A new task is started on each connection, and onStop cancels it; the task needs its
         // activity field set before execute, because doInBackground reads everything through it.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio628253.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flags are reset; cacheService keeps its reference.
         cacheServiceBound = false;
         mediaLoader = null;
      }
   };

   // Toggles the visibility of the current time while playback is paused.
   private BlinkController blinkHelper = new BlinkController(new Runnable()
   {
      @Override
      public final void run()
      {
         // Nothing happens until the current time view has been looked up. blinkVisible starts
         // false, so the first tick hides the label, the second shows it, and so on until
         // stopTimeBlink makes it visible.
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service position once a second while it is playing. It reschedules itself only
    * while isPlaying is true, so a pause ends the loop and updatePlaybackUi starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null && seekBar != null)
         {
            int position = audioService.getPosition();
            // -1 means the service has no position; the seek bar still receives the value and the
            // label shows "0:00".
            if (position != -1)
            {
               seekBar.setProgress(position);
               String elapsed = TimeFormatter.format(position);
               setCurrentTimeText(elapsed);
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
               // Posted on the seek bar, so the runnable runs on the UI thread tied to that view.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * This builds the share text as "title (artist, album, year)", leaving out whichever parts are
    * empty. For example, a title "Song" with only a year "1990" gives "Song (1990)". The path is
    * appended when isShareableUrl is true. With no title the path is used alone. The result is always
    * wrapped in R.string.listening_to, so it is never empty even for a null item.
    */
   private String describeTrack(AudioItem item)
   {
      // Starts empty and stays empty only for a null item, or one with neither a title nor a path,
      // before the listening_to wrapping.
      String trackDescription = "";

      if (item != null)
      {
         if ((item.title != null) &&
             item.title.length() > 0)
         {
            String trackTitle = item.title;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            boolean haveArtist = ((trackArtist != null) &&
                                  (trackArtist.length() > 0));
            boolean haveAlbum = ((trackAlbum != null) &&
                                 (trackAlbum.length() > 0));
            boolean haveYear = ((trackYear != null) &&
                                (trackYear.length() > 0));

            // The parenthesized part joins whichever of artist, album and year are present with ",
            // "; for example title "Song", artist "A" and album "B" with no year give "Song (A,
            // B)".
            if (haveArtist || haveAlbum || haveYear)
            {
               trackTitle = trackTitle + " ("; //NON-NLS

               if (haveArtist)
               {
                  trackTitle = trackTitle + trackArtist;
                  if (haveAlbum)
                  {
                     trackTitle = trackTitle + ", " + trackAlbum; //NON-NLS
                  }
                  if (haveYear)
                  {
                     trackTitle = trackTitle + ", " + trackYear; //NON-NLS
                  }
               }
               else if (haveAlbum)
               {
                  trackTitle = trackTitle + trackAlbum;
                  if (haveYear)
                  {
                     trackTitle = trackTitle + ", " + trackYear; //NON-NLS
                  }
               }
               else if (haveYear)
               {
                  trackTitle = trackTitle + trackYear;
               }

               trackTitle = trackTitle + ")"; //NON-NLS
            }

            trackDescription = trackTitle;

            // A shareable path is appended after a space, so "Song (1990)" becomes "Song (1990) "
            // followed by the path.
            if (item.isShareableUrl())
            {
               if (trackDescription.length() > 0)
               {
                  trackDescription = trackDescription + " ";
               }
               trackDescription = trackDescription + item.uri;
            }
         }
         else if ((item.uri != null) &&
                  (item.uri.length() > 0))
         {
            trackDescription = item.uri;
         }
      }

      return getString(R.string.listening_to, trackDescription);
   }

   /**
    * Second permission step of set-as. The type and position are kept in the pending fields so the
    * asynchronous permission result can finish the job. Without storage permission it shows a
    * rationale dialog or asks directly, using the type as request code. With permission it calls
    * setAsSound at once.
    */
   private void requestSetAsPermission(final int type,
      final int position
   )
   {
      pendingPermissionType = type;
      pendingTrackPosition = position;

      int permission = ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permission != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog,
                     int which
                  )
                  {
                     switch (which)
                     {
                        case Dialog.BUTTON_POSITIVE:
                           // The request code is read from pendingPermissionType at click time,
                           // which still holds the type stored above.
                           ActivityCompat.requestPermissions(Audio628253.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionType);
                           break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                           // A refusal or any other button clears the pending request, so a later
                           // permission result has nothing to act on.
                           pendingPermissionType = -1;
                           pendingTrackPosition = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingPermissionType = -1;
                     pendingTrackPosition = -1;
                  }
               });
         }
         else
         {
            // We haven't asked for permission before, so ask now.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      }
      else
      {
         // have permission - proceed to set as ringtone/sound/alarm.
         //
         switch (type)
         {
            // Type codes map to RingtoneManager types here and in onRequestPermissionsResult: 1
            // ringtone, 2 notification, 3 alarm; any other value is ignored but still clears the
            // pending fields.
            case 1:
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
            default:
               // do nothing
               break;
         }
         pendingPermissionType = -1;
         pendingTrackPosition = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
    * milliseconds; callers pass 86400000 (24 hours) or 0. The outcome arrives as a PLAYLIST_LOADED
    * or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
    */
   private void loadPlaylistWithMaxAge(long maxAgeMillis)
   {
      Intent intent = new Intent("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Audio628253_PlaylistManager.class);
      intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Receives the result of a live-stream metadata request started from onPrepareDialog. A result
    * opens the info dialog through showTrackInfoWithDialog, which posts to the handler.
    */
   private static class LiveInfoListener implements LiveStreamInfoTask.Listener
   {
      private final Audio628253 activity;
      private final AudioItem item;

      LiveInfoListener(Audio628253 activity, AudioItem item)
      {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void onMetadataResult(MetadataResult result)
      {
         activity.showTrackInfoWithDialog(item, result);
      }

      @Override
      public void onError(String url, int code)
      {
         // Only a bad url (-3) or an unreadable page (-1) is kept as lastBadInfoUrl, so it is
         // not asked for again; other codes are dropped.
         if (code == -3 || code == -1)
         {
            activity.lastBadInfoUrl = url;
         }
      }
   }

   /**
    * Receives the tags read from a bundled asset or a device file and fills the dialog fields
    * directly.
    */
   private static class FileInfoListener implements InfoCallback
   {
      private final Audio628253 activity;
      private final AudioItem item;

      FileInfoListener(Audio628253 activity, AudioItem item)
      {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void onTrackInfo(TrackInfo info)
      {
         // The tags are shown as read, rather than through showTrackInfo, which blanks artist,
         // album and year for live streams. A null info still opens the dialog with them empty.
         activity.removeDialog(3);
         // The pending item and task are cleared before the dialog opens, so a later save or
         // cancel does not see a finished request.
         activity.pendingInfoItem = null;
         activity.infoTask = null;

         activity.trackInfoTitle = item.title;
         if (info != null)
         {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
         }
         else
         {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
         }
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.description;

         // The scroll is reset and the showing flag set before showDialog, because onPrepareDialog
         // fills the views only while showingTrackInfo is true.
         activity.trackInfoScrollY = 0;
         activity.showingTrackInfo = true;
         activity.showDialog(2);
      }
   }

   /**
    * Posted when an asset file cannot be opened; the info dialog still opens, with only the item's
    * own title and description.
    */
   private static class InfoFailureRunnable implements Runnable
   {
      private final AudioItem item;
      private final Audio628253 activity;

      InfoFailureRunnable(Audio628253 activity, AudioItem item)
      {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void run()
      {
         activity.showTrackInfoWithDialog(item, MetadataResult.empty());
      }
   }

   /**
    * Posted when progress dialog 3 is prepared without a pending item: it removes the progress
    * dialog and reports that no info could be fetched.
    */
   private static class ReleaseInfoRunnable implements Runnable
   {
      private final Audio628253 activity;

      ReleaseInfoRunnable(Audio628253 activity)
      {
         this.activity = activity;
      }

      @Override
      public void run()
      {
         activity.removeDialog(3);
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only fills the trackInfo fields; the caller shows the dialog. An absent result leaves the
    * title alone and no status section. Otherwise the stream's song title follows two line
    * separators, for example "Radio" and "Song" give "Radio", a blank line, then "Song". The
    * status block lists online or offline, listeners, peak, maximum and bitrate on separate lines.
    */
   private void showTrackInfo(final AudioItem item,
      final MetadataResult result
   )
   {
      // The test is by reference: only null or the very object returned by MetadataResult.empty()
      // takes this branch.
      if ((result == null) || (result == MetadataResult.empty()))
      {
         trackInfoTitle = item.title;

         trackInfoShoutcast = "";
      }
      else
      {
         String newline = System.getProperty("line.separator");

         trackInfoTitle = item.title;
         if (result.getSongTitle().length() > 0)
         {
            String streamTitle = result.getSongTitle();
            trackInfoTitle = trackInfoTitle + newline + newline + streamTitle;
         }

         // A status of 0 reads as offline and any other value as online.
         String status = getString(result.status != 0 ? R.string.metadata_status_online
                                                      : R.string.metadata_status_offline);
         status = status + newline +
                  getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) + newline +
                  getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + newline +
                  getString(R.string.metadata_max_listeners,
                            result.maxListeners) + newline +
                  getString(R.string.metadata_bitrate,
                            result.bitrate);

         trackInfoShoutcast = status;
      }
      // don't have any of these for shoutcast streams so
      // clear them out in case we have come from show info
      // on a media file instead.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Entry point for live-stream results, the failure path and known bad paths. The pending item
    * and task are cleared at once; the dialog work is posted to the handler.
    */
   private void showTrackInfoWithDialog(final AudioItem item,
      final MetadataResult result
   )
   {
      pendingInfoItem = null;
      infoTask = null;
      if (handler != null)
      {
         // need to run this on UI thread
         handler.post(
            new Runnable()
            {
               @Override
               public final void run()
               {
                  // Order matters: the progress dialog is removed, the fields are filled and the
                  // flag is set before dialog 2 is shown, so onPrepareDialog sees the new values.
                  removeDialog(3);
                  showTrackInfo(item, result);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;

                  showDialog(2);

                  // The boolean result is not stored, so this call changes nothing. lastBadInfoUrl
                  // is never assigned here.
                  isDifferentFromLastBadUrl(item.uri);
               }
            }
         );
      }
   }

   /**
    * SHUFFLE keeps the current drawable and only applies the on color; SEQUENTIAL and any other
    * mode reset the drawable and apply the off color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIcon = (ImageButton)(findViewById(R.id.indicator_shuffle));
      if (shuffleIcon != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffleIcon.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the activity's list and to the service's list, then shows it, saves it
    * and toasts msg when given. Switching on shuffle reorders the activity's list right away.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode,
      String msg
   )
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist playbackList = (audioService != null ? audioService.getPlaylist() : null);
      if (playbackList != null)
      {
         playbackList.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service copy is shuffled only when there is no activity list or its order
            // differs from the activity's list, so a list already in matching order is not
            // shuffled a second time.
            boolean needShuffle = (playlist == null || !playbackList.hasSameOrder(playlist));
            if (needShuffle)
            {
               playbackList.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // The enum name is stored with commit, which writes synchronously, so the next
            // getShuffleMode reads the new value.
            editor.putString(PREF_PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      // Menu selections pass null, so only the shuffle button shows a toast.
      if ((msg != null) && (msg.length() > 0))
      {
         showToast(msg);
      }
   }

   /**
    * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
    * and differ only in tint, on versus off.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         switch (mode)
         {
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
               repeatIcon.setColorFilter(color);
               repeatIcon.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
               break;
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the mode on the service first, then on the activity's list, then redraws, saves with
    * commit and toasts msg when given; with no service or list, only the indicator and the
    * preference change.
    */
   private void setRepeatMode(Playlist.RepeatMode mode,
      String msg
   )
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }
      if ((msg != null) && (msg.length() > 0))
      {
         showToast(msg);
      }
   }

   /**
    * The same click listener handles both buttons and tells them apart by the which argument; the
    * cancel listener covers dismissal without a button.
    */
   private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listen,
      DialogInterface.OnCancelListener cancelListener
   )
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listen)
         .setNegativeButton(android.R.string.cancel, listen)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Exactly one of play and pause is visible: pause only when isActive is true and the service
    * plays this list. The buttons are looked up once and cached.
    */
   private void updatePlayPauseButtons(boolean isActive)
   {
      boolean isPlaying = (isActive && isPlayingThisPlaylist());
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (isPlaying)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (isPlaying)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * False when there is no cache service or the name is null or empty; otherwise true only if a
    * file exists at the path the cache service gives for that name.
    */
   private boolean isCachedFileAvailable(String cacheName)
   {
      boolean haveFile = false;

      if (cacheService != null &&
          (cacheName != null) &&
          (cacheName.length() > 0))
      {
         File cacheFile = new File(cacheService.getItemPath(cacheName));
         haveFile = cacheFile.exists();
      }

      return haveFile;
   }

   /**
    * True for a non-null path that differs from lastBadInfoUrl; a null path gives false. With
    * lastBadInfoUrl still null, any non-null path gives true.
    */
   private boolean isDifferentFromLastBadUrl(String url)
   {
      return ((url != null) &&
              !(url.equals(lastBadInfoUrl)));
   }

   /**
    * Background pass over the playlist that brings each cache entry's stored flags in line with
    * the files on disk and the player's state. It reports whether anything changed, so
    * onPostExecute can refresh the rows. Each loop stops early once the task is cancelled.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio628253 activity;

      @Override
      protected final Object doInBackground(Object[] args)
      {
         boolean itemChanged = false;

         if ((activity.playlist != null) &&
             (activity.cacheService != null))
         {
            // Both network checks are taken once at the start and used for every item in this
            // pass.
            boolean connectedWifi = NetworkUtils.isWifiConnected();
            boolean availableNetwork = NetworkUtils.isConnected();

            if (activity.audioService != null)
            {
               // When the service plays another list, the current item is AudioItem.empty(), so
               // itemIsCurrent compares each item against an empty item.
               boolean playingList = activity.playlist.isSameList(activity.audioService.getPlaylist());
               AudioItem currentItem = (playingList
                                        ? activity.audioService.getCurrentItem()
                                        : AudioItem.empty());

               itemChanged = false;
               for (int itemIndex = 0, count = activity.playlist.size();
                    (itemIndex < count) && (!isCancelled());
                    ++itemIndex)
               {
                  AudioItem item = activity.playlist.getItem(itemIndex);
                  if (item != null)
                  {
                     String url = item.uri;
                     boolean itemIsCurrent = item.isSameTrack(currentItem);

                     // A set downloaded flag is kept only when Wi-Fi is connected and the cached
                     // file exists; otherwise the flag is cleared. For example a downloaded item
                     // checked with no Wi-Fi has wantFile false and loses the flag.
                     if (activity.cacheService.containsItem(url))
                     {
                        CacheItem dbItem = activity.cacheService.getCacheItem(url);
                        if (dbItem.downloaded)
                        {
                           boolean wantFile = (connectedWifi &&
                                               activity.isCachedFileAvailable(url));
                           if (!wantFile)
                           {
                              activity.cacheService.setItemDownloaded(url, false);
                              itemChanged = true;
                           }
                        }
                        else if (dbItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean haveFile = (connectedWifi &&
                                               activity.isCachedFileAvailable(url));
                           if (haveFile)
                           {
                              activity.cacheService.setItemDownloaded(url, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           itemChanged = true;
                        }
                        CacheItem.CacheState state = dbItem.state;
                        // A QUEUED entry starts downloading only when some network is available
                        // and the item is downloadable and not a live stream.
                        if (availableNetwork && state == CacheItem.CacheState.QUEUED)
                        {
                           boolean canCache = (item.isDownloadable() && !item.type.isLiveStream());
                           if (canCache)
                           {
                              activity.cacheService.download(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                 (!playingList || !itemIsCurrent))
                        {
                           activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                           itemChanged = true;
                        }
                     }
                     // The current track of this list takes its state from the service whether or
                     // not it was already in the cache: STREAMING or PLAYING while playing, PAUSED
                     // while paused; in other states it is left unchanged.
                     if (playingList && itemIsCurrent)
                     {
                        boolean isPlaying = activity.audioService.isPlaying();
                        if (isPlaying)
                        {
                           boolean isStreaming = activity.audioService.isStreaming();
                           if (isStreaming)
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                           }
                           itemChanged = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                           itemChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               itemChanged = false;

               for (int itemIndex = 0, count = activity.playlist.size();
                    (itemIndex < count) && (!isCancelled());
                    ++itemIndex)
               {
                  AudioItem item = activity.playlist.getItem(itemIndex);
                  if (item != null)
                  {
                     String url = item.uri;
                     if (activity.cacheService.containsItem(url))
                     {
                        CacheItem dbItem = activity.cacheService.getCacheItem(url);
                        if (dbItem.downloaded)
                        {
                           boolean wantFile = (connectedWifi &&
                                               activity.isCachedFileAvailable(url));
                           if (!wantFile)
                           {
                              activity.cacheService.setItemDownloaded(url, false);
                              itemChanged = true;
                           }
                        }
                        else if (dbItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean haveFile = (connectedWifi &&
                                               activity.isCachedFileAvailable(url));
                           if (haveFile)
                           {
                              activity.cacheService.setItemDownloaded(url, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           itemChanged = true;
                        }
                     }
                  }
               }
            }
         }

         // Boxed because the task is a raw AsyncTask; onPostExecute unboxes it.
         return Boolean.valueOf(itemChanged);
      }

      /**
       * The rows are redrawn only when something changed, the task was not cancelled and the list
       * view exists.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean itemChanged = (Boolean)result;
         if (!isCancelled() &&
             itemChanged.booleanValue() &&
             activity.trackList != null)
         {
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }

      }

      /**
       * Cancellation needs no cleanup; entries already written through the cache service stay as
       * they are.
       */
      @Override
      protected final void onCancelled()
      {
      }
   }

   /**
    * Hands a newly loaded list to the service. If the service holds another object that is not the
    * same playlist, nothing is attached. Otherwise the new list's current index is mapped from the
    * service's current item, the playback state is copied and the list is given to the service. In
    * both receiver calls the field already equals the argument, so the comparisons test the
    * service's list against that new list.
    */
   private void attachPlaylistToService(Playlist playlist)
   {
      if ((audioService != null) &&
          (playlist != null))
      {
         Playlist playbackList = audioService.getPlaylist();
         if (playbackList != null)
         {
            Playlist.prepareCompare();
            if (!playbackList.isSameObject(this.playlist))
            {
               // The saved list for the service is not this one.
               if (!playbackList.isSameList(playlist))
               {
                  // The saved list for the service does not
                  // match the loaded list nor the currently-downloaded one.
                  // Give up.
                  return;
               }
               // The saved list for the service matches the one we just loaded.
               // Try to find a mapping between this list and the incoming one.
               // First try just the current index.
               int index = playbackList.getCurrentIndex();
               // The service's index is trusted only if it is valid and still points at the item
               // the service is playing; for example, after a reload that moved the track from
               // index 4, the item is searched for first by identity and then by path.
               if ((index == -1) ||
                   !AudioItem.areSame(playbackList.getItem(index),
                                       audioService.getCurrentItem()))
               {
                  // We were not successful at finding the track at the current index.
                  // Try looking for the same item path using the index method.
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = playlist.indexOf(currentItem);
                     if (index == -1)
                     {
                        // We were not able to find the actual item, try looking for
                        // simply the path itself
                        index = playlist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index of -1 or one outside the list leaves the new list's current index
               // unchanged.
               if (playlist.isValidIndex(index))
               {
                  playlist.setCurrentIndex(index);
               }
            }
            // The playback state is copied whenever the service already had a list.
            playlist.playbackState = audioService.getPlaybackState();
         }

         // The service receives the list, with start position 0, in every case except the early
         // return above.
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Null or empty text is ignored; the Toast is created on first use and then only its text
    * changes.
    */
   private void showToast(String text)
   {
      if ((text != null) && (text.length() > 0))
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * A color of -1 means the on color comes from the toolbar theme's primary color, and if that
    * theme cannot be resolved onIconColor keeps its value. The off color is the theme's secondary
    * color derived from the on color, or equals the on color without a theme. Play, pause, prev,
    * next and the three text views take the on color, and shuffle and repeat start with the off
    * color until their indicators are redrawn.
    */
   private void applyThemeColors(int color)
   {
      if (color == -1)
      {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            onIconColor = color;
         }
      }
      else
      {
         onIconColor = color;

      }
      offIconColor = onIconColor;

      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         offIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), onIconColor);
      }

      ImageView view = (ImageView)findViewById(R.id.play);
      if (view != null)
      {
         view.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.pause);
      if (view != null)
      {
         view.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(onIconColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(onIconColor);
      }

      view = (ImageView)findViewById(R.id.prev);
      if (view != null)
      {
         view.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.next);
      if (view != null)
      {
         view.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.indicator_shuffle);
      if (view != null)
      {
         view.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         view.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(onIconColor);
      }

   }

   /**
    * Request codes 1, 2 and 3 are the set-as types passed to requestPermissions. A grant performs
    * the pending set-as; a refusal does nothing more. Any other code goes to the base class, and
    * the pending fields are cleared in every case. The pending position is not in the saved state,
    * so after recreation it is back to -1.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[],
                                          int[] grantResults
   )
   {
      switch (requestCode)
      {
         case 1:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               // permission was granted, perform the setRingtone operation.

               setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               // permission was granted, perform the setRingtone operation.

               setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               // permission was granted, perform the setRingtone operation.

               setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionType = -1;
      pendingTrackPosition = -1;
   }

   /**
    * Code 50 is the return from the system write-settings screen opened by
    * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the flow
    * continues with the storage permission step; otherwise the request is dropped. super runs for
    * every code.
    */
   @Override
   public void onActivityResult(int requestCode,
      int resultCode,
      Intent data
   )
   {
      switch (requestCode)
      {
         case 50:
         {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
               if ((pendingPermissionType != -1) && (pendingTrackPosition != -1))
               {
                  requestSetAsPermission(pendingPermissionType, pendingTrackPosition);
               }
            }
            else
            {
               pendingPermissionType = -1;
               pendingTrackPosition = -1;
            }
         }

         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Final step of set-as. It checks in turn that external storage is mounted, a playlist is
    * loaded, the index points at an item, the item is not a live stream and, for ringtones, that
    * the device has telephony, and shows a toast naming the sound type when a check fails. It then
    * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
    */
   private void setAsSound(int index,
      int soundType
   )
   {
      if (isExternalStorageMounted())
      {
         Playlist list = playlist;
         if (list != null)
         {
            // isValidIndex guards positions that no longer exist, for example when the playlist was
            // reloaded after the menu was built. The toast below covers that case.
            AudioItem item = list.isValidIndex(index) ? list.getItem(index) : null;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  // cannot use a live stream as ringtone
                  String typeName = getSoundTypeName(soundType);
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, typeName),
                     Toast.LENGTH_LONG).show();
                  return;
               }
               else
               {
                  if (!hasTelephony())
                  {
                     // cannot use item as system default ringtone on WiFi-only devices.
                     if (soundType == RingtoneManager.TYPE_RINGTONE)
                     {
                        Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
                        return;
                     }
                  }
               }

               // we still may not have file save permission
               // but the service will need to check it.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.AUDIO_FOLDER", list.folder);
               intent.putExtra("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
               startService(intent);
            }
            else
            {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String typeName = getSoundTypeName(soundType);
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, typeName),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The total-time label is looked up once and cached; missing views are skipped.
    */
   private void setTotalTimeText(String timeText)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Marks trackIndex as current in the activity's list, reads the item through the adapter and,
    * when both an item and the service exist, gives the list to the service and starts its play
    * action with that index. Without an item or a service nothing plays, though the current index
    * has already changed.
    */
   private void playTrackAt(int trackIndex)
   {
      Playlist list = playlist;
      if (list != null)
      {
         list.setCurrentIndex(trackIndex);
      }
      // Requires the list view from onCreate; a missing adapter means there is no item and nothing
      // is played.
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
      final AudioItem trackItem = (playlistAdapter != null
                                   ? (AudioItem)playlistAdapter.getItem(trackIndex)
                                   : null);

      if (trackItem != null && audioService != null)
      {
         audioService.setPlaylist(list);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
         intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing
         // text again.
         trackTitleView = null;
         // if the service is not yet bound, bind it now.
         if (!serviceBound)
         {
            serviceBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   private void setCurrentTimeText(String timeText)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Gives "audio_event" for the "Audio" picker type.
    */
   private static String getEventName()
   {
      return PICKER_TYPE.toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display string; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType)
   {
      int typeNameId = 0;
      switch (soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);

      }
      return getString(typeNameId);
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {

      }
   }

   /**
    * Updates the controls from playback service broadcasts, but only while the service plays this
    * activity's list; broadcasts about any other list are dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if (!isPlayingThisPlaylist())
         {
            // not playing this list - don't use message
            return;
         }

         if ("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED".equals(action))
         {
            final String stateValue = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.STATE");
            intent.getIntExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
            // other value, including null.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
            switch (state)
            {
               // Preparing shows the now-playing text, the pause button and a zeroed seek bar and
               // time.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               // Stopped zeroes the seek bar and time, shows play and stops the blink. The title
               // is blanked unless it already reads no_track; for example "Song" becomes "" while
               // no_track stays.
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     // indicate that we are done by clearing the seekbar
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               // Playing runs the full refresh, which also restarts the one-second progress
               // polling.
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;

               // Paused starts the blink; progressUpdater ends on its own because the service no
               // longer reports playing.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkHelper != null)
                  {
                     blinkHelper.start();
                  }
                  break;

               default:
                  break;
            }
            // Rows are redrawn after every state change so each row's play state stays current.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position updates are applied only once the seek bar has been looked up.
            if (seekBar != null)
            {
               final int position = intent.getIntExtra("com.dralerio.tembangkenanganoffline.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. While the service is stopped a non-empty text is
            // blanked unless the title already reads no_track, which matches the Stopped case
            // above.
            if ((text == null) || (text.length() == 0))
            {
               text = getString(R.string.no_track);
            }
            else if ((audioService != null) &&
                     (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }
            // update the title text:
            setTrackTitle(text);
         }
         else if ("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.dralerio.tembangkenanganoffline.broadcast.ERROR".equals(action))
         {
            // A null message leaves the title unchanged.
            final String errorMessage = intent.getStringExtra("com.dralerio.tembangkenanganoffline.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Registered for the ringtone-set and error broadcasts of SetRingtoneService; neither branch
    * takes any action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if ("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Applies playlist manager results. A loaded or expanded list replaces the playlist field,
    * takes the saved shuffle and repeat modes, is attached to the service and shown; an absent
    * stored list triggers an expansion; an expansion error stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if ("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // assignToService is decided before the field is replaced, so it compares the
            // service's list with the previous list: true when the service had none or was playing
            // that same playlist. With no service it stays false, so the later service calls are
            // skipped.
            boolean assignToService = false;
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               assignToService = ((servicePlaylist == null) ||
                                  (servicePlaylist.isSameList(playlist)));
            }
            // Either:
            // (a) no playback list ever loaded, or
            // (b) loaded a new version using expand url,
            //     assign to playback service.

            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            Playlist newlist = Audio628253_PlaylistManager.getCurrentPlaylist();
            if (newlist != null)
            {
               playlist = newlist;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;
               attachPlaylistToService(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // A loaded list is saved back right away; the expanded path passes the save request
               // inside the expand intent instead.
               savePlaylist();
               if (assignToService)
               {
                  // set as current playback list
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updatePlaybackUi();
               if (audioService != null)
               {
                  if (isPlayingThisPlaylist())
                  {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                     {
                        if (blinkHelper != null)
                        {
                           blinkHelper.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Nothing stored or usable, so the list is built again from the resource arrays.
            expandPlaylist();
         }
         else if ("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean assignToService = false;
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               assignToService = ((servicePlaylist == null) ||
                                  (servicePlaylist.isSameList(playlist)));
            }
            // Either:
            //      (a) no playback list ever loaded, or
            //      (b) loaded a new version using expand url,
            // assign to playback service.
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            Playlist newlist = Audio628253_PlaylistManager.getCurrentPlaylist();
            if (newlist != null)
            {
               playlist = newlist;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;
               attachPlaylistToService(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (assignToService)
               {
                  // set as current playback list
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // Expansion ends the refresh progress whether or not a list came back; the loaded path
            // leaves the action as it is.
            hideRefreshAction();
         }
         else if ("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusValue = intent.getStringExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS");
            if (statusValue != null)
            {
               // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
               // effect here.
               PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         final int id = v.getId();

         // Play always hands the activity's list to the service and starts the index that list has
         // marked current, or 0 with no list; analytics helpers are called without using their
         // results.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               int trackIndex = (playlist != null
                                 ? playlist.getCurrentIndex()
                                 : 0);
               Intent intent = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               intent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
         }

         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }

         }
         else if (id == R.id.prev)
         {
            if (isPlayingThisPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);

            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);

            }
            else
            {
               if (playlist != null)
               {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {

               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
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

   // implements TrackClickListener
   @Override
   public final void onTrackSelected(int index)
   {
      // Negative row indexes are ignored; any other index plays at once.
      if (index < 0)
      {
         return;
      }

      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();

   }

   // implements TrackContextMenuListener
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu,
      int position
   )
   {
      // Builds a row's menu with the action in the group id and the row position in the item id.
      // The info entry appears only when the row has an item, the ringtone entry also needs
      // telephony, and every entry is added with order 0, so they keep the order in which they are
      // added.
      Playlist list = playlist;
      if (list != null && list.isValidIndex(position))
      {
         AudioItem item = list.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);

            // group 6: track info
            menu.add(6,
               position,
               0,
               R.string.audio_context_menu_track_info);

         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (allowRingtone && hasTelephony())
         {
            menu.add(1,
               position,
               0,
               R.string.audio_context_menu_ringtone);
         }
         if (allowNotificationSound)
         {
            menu.add(2,
               position,
               0,
               R.string.audio_context_menu_notification_sound);
         }
         if (allowAlarmSound)
         {
            menu.add(3,
               position,
               0,
               R.string.audio_context_menu_alarm_sound);
         }
         if (allowShare)
         {
            menu.add(4,
               position,
               0,
               R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches row menu choices by group id. 1, 2 and 3 set the track as ringtone, notification
    * or alarm; 4 shares and 6 shows info; 11 downloads and plays, 12 downloads, 13 cancels and 19
    * deletes the cache; 14 and 15 play, 16 pauses, 17 stops and 18 restarts. Other groups go to
    * the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean itemHandled = false;

      // The context menu puts the track position in the item id and the action in the group id, as
      // onCreateTrackContextMenu does with menu.add(group, position, ...). A -1 id means the item
      // did not come from a track row and is passed to super.
      final int position = item.getItemId();
      if (position != -1)
      {
         // The group id selects the action, the item id is the track position.
         switch (item.getGroupId())
         {
            // Set-as first needs the system write-settings permission; without it the user is sent
            // to the settings screen and the flow resumes in onActivityResult with code 50.
            case 1:
               itemHandled = true;
               if (allowRingtone)
               {
                  if (canWriteSettings())
                  {
                     requestSetAsPermission(1, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, position);
                  }
               }
               break;
            case 3:
               itemHandled = true;
               if (allowAlarmSound)
               {
                  if (canWriteSettings())
                  {
                     requestSetAsPermission(3, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            case 2:
               itemHandled = true;
               if (allowNotificationSound)
               {
                  if (canWriteSettings())
                  {
                     requestSetAsPermission(2, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, position);
                  }
               }
               break;

            case 14:
            case 15:
               itemHandled = true;
               playTrackAt(position);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            case 16:
               itemHandled = true;
               // Group 16 sends the pause action, and group 17 the stop action. Either is sent
               // only when the service plays this list and the position is the current track.
               if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  Intent playIntent = new Intent(audioService.getPauseAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                  startService(playIntent);
               }
               break;
            case 17:
               itemHandled = true;
               if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
               }
               break;
            case 18:
               itemHandled = true;
               // Restart seeks to 0 when the row is the service's current track and resets the
               // cache service's stored value for the item to 0; for other rows only the stored
               // value is reset, and only when a cache service is bound.
               boolean restarted = false;
               if ((audioService != null) && (playlist != null))
               {
                  if (playlist.isSameList(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(position))
                  {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);

                     audioService.seekTo(0);
                     if (cacheService != null)
                     {
                        cacheService.setItemValue(playlist.getItemUri(position), 0);
                     }
                     restarted = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setItemValue(playlist.getItemUri(position), 0);
                     restarted = true;
                  }

                  if (restarted)
                  {
                     RecyclerView.Adapter adapter = trackList.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Download and play. A play intent for this row, carrying the playlist id, the manager
            // prefix, the title and a pending intent that reloads the playlist file, is wrapped in
            // a PendingIntent that the cache service receives with the download request.
            case 11:
               itemHandled = true;

               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(position);

                  if ((trackItem != null) &&
                      (trackItem.isDownloadable() && !trackItem.type.isLiveStream()))
                  {
                     // Each PendingIntent gets a fresh request code from IdGenerator; with flags 0
                     // an earlier PendingIntent with equal intent and code would be reused with
                     // its old extras, so a new code keeps this row's index and title.
                     int requestCode = IdGenerator.nextId();
                     Playlist list = playlist;
                     String title = trackItem.title;

                     Intent playIntent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
                     if (list != null)
                     {
                        playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_ID", list.id);
                     }
                     playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio628253_PlaylistManager.getPackagePrefix());
                     if ((title != null) && !(title.isEmpty()))
                     {
                        playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.TITLE", title);
                     }
                     Intent loadIntent = Audio628253_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);

                     PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                     playIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                     PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                     if (contentIntent != null)
                     {
                        if (cacheService != null)
                        {
                           final boolean infoOnly = false;

                           // we have a cache service let the cache service handle the download.
                           cacheService.downloadItem(trackItem.uri, infoOnly, true, contentIntent);
                        }
                        else
                        {
                           // we don't have a cache service - create a download intent so that the service will start.
                           Intent downloadIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", trackItem.uri);
                           downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY_INTENT", contentIntent);
                           startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            case 12:
               itemHandled = true;

               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(position);

                  if ((trackItem != null) &&
                      (trackItem.isDownloadable() && !trackItem.type.isLiveStream()))
                  {
                     // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                     // autoplay off starts the service.
                     if (cacheService != null)
                     {
                        // we have a download service instance already running - use it now

                        // don't autoplay.
                        cacheService.download(trackItem.uri);
                     }
                     else
                     {
                        // we don't have a cache service - create a download intent so that the service will start.
                        Intent downloadIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;

            case 13:

               itemHandled = true;
               // Cancelling needs a bound cache service; without one this choice has no effect.
               if (playlist != null && cacheService != null)
               {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null)
                  {
                     // we have a download service instance already running - use it now
                     cacheService.cancelDownload(trackItem.uri);
                  }
               }
               break;

            case 19:
               itemHandled = true;
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null)
                  {
                     // A bound service deletes directly; otherwise a DELETE intent starts the
                     // cache service.
                     if (cacheService != null)
                     {
                        // we have a download service instance already running - use it now
                        cacheService.deleteCache(trackItem.uri);
                     }
                     else
                     {
                        // we don't have a cache service - create a delete intent so that the service will start.
                        Intent cacheIntent = new Intent("com.dralerio.tembangkenanganoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dralerio.tembangkenanganoffline.extra.FROM_URI", trackItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            case 6:
               itemHandled = true;
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null)
                  {
                     // The item is stored before showDialog(3) because the progress dialog's
                     // onPrepareDialog reads pendingInfoItem to start the fetch.
                     pendingInfoItem = trackItem;
                     showDialog(3);
                  }
               }
               break;

            case 4:
               itemHandled = true;
               if (allowShare)
               {
                  Intent shareIntent = null;
                  if (playlist != null)
                  {
                     AudioItem trackItem = playlist.getItem(position);
                     if (trackItem != null)
                     {
                        // describeTrack wraps its text in listening_to, so the app-name fallback
                        // is used only when that wrapped result is empty.
                        String trackDescription = describeTrack(trackItem);
                        if (trackDescription.length() == 0)
                        {
                           String appname = AppNames.getName(this, appNameResId);
                           trackDescription = getString(R.string.listening_to, appname);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain"); //NON-NLS
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                     }
                     else
                     {
                        Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;
            default:
               itemHandled = super.onContextItemSelected(item);
               break;
         }
      }
      else
      {
         itemHandled = super.onContextItemSelected(item);
      }
      return itemHandled;
   }

   /**
    * From Android M on this asks Settings.System.canWrite; earlier versions have no such grant, so
    * it returns true.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }

   /**
    * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
    * counts as having it.
    */
   private boolean hasTelephony()
   {
      TelephonyManager manager = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
      boolean hasTelephony = ((manager == null) ||
                              (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
      return hasTelephony;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Stores the pending set-as request, then asks the user; OK opens the system write-settings
    * screen for this package with request code 50, and a refusal or cancel clears the pending
    * request.
    */
   private void requestWriteSettingsPermission(final int type, final int position)
   {
      pendingPermissionType = type;
      pendingTrackPosition = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog,
               int which
            )
            {
               switch (which)
               {
                  case Dialog.BUTTON_POSITIVE:
                     Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     request.setData(Uri.parse("package:com.dralerio.tembangkenanganoffline"));

                     startActivityForResult(request, 50);
                     break;
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                     pendingPermissionType = -1;
                     pendingTrackPosition = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingPermissionType = -1;
               pendingTrackPosition = -1;
            }
         });
   }

   /**
    * Binds the playback service with its START action unless bound or pending, binds the cache
    * service, registers the three receivers through the local broadcast manager and then brings
    * the controls up to date. Each step is guarded so repeated starts do not bind or register
    * twice.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // if the service is not yet bound, bind it now.
      if (!serviceBound && !serviceBindPending)
      {
         serviceBindPending = true;
         Intent intent = new Intent("com.dralerio.tembangkenanganoffline.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);
         intent.putExtra("com.dralerio.tembangkenanganoffline.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheServiceBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection,
            Context.BIND_AUTO_CREATE);
         cacheServiceBound = true;
      }

      if (audioServiceReceiver == null)
      {
         // Filters cover every playback action that AudioServiceReceiver handles, plus the default
         // category.
         final IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED");
         filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.POSITION_CHANGED");
         filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.TRACK_CHANGED");
         filter.addAction("com.dralerio.tembangkenanganoffline.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         final IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dralerio.tembangkenanganoffline.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         final IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // As soon as we show the main view, make sure it is brought up
      // to date with the current audioService service state.
      updatePlaybackUi();
   }

   /**
    * Refreshes all playback controls from the service. The seek bar is looked up again each time
    * because onStop drops it. When the service plays this list the controls show its track,
    * position and duration and a seek listener is installed; otherwise everything resets to
    * no_track and 0:00.
    */
   private void updatePlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is fetched again only when the title view was dropped, no status was
               // set yet or the status reads no_track, so error text set by a broadcast is not
               // overwritten.
               if (trackTitleView == null ||
                   statusText == null ||
                   statusText.equals(getString(R.string.no_track)))
               {
                  final String title = audioService.getNowPlayingText();
                  setTrackTitle(title);
               }

               String currentTime = "0:00";
               final String totalTime;

               final int seekPosition = audioService.getPosition();

               // -1 from the service means no known position, shown as progress 0 and "0:00"; a -1
               // duration likewise shows "0:00".
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  currentTime = TimeFormatter.format(seekPosition);
               }
               else
               {
                  seekBar.setProgress(0);
               }

               setCurrentTimeText(currentTime);

               final int duration = audioService.getDuration();

               if (duration != -1)
               {
                  totalTime = TimeFormatter.format(duration);
               }
               else
               {
                  totalTime = "0:00";
               }

               setTotalTimeText(totalTime);
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               // no track - indicate that we are done.
               seekBar.setProgress(0);
            }

            // Only user drags seek; whether the service still plays this list is checked at drag
            // time, and the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingThisPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            });

            // Buttons reflect whether the service is actually playing, not just whether it holds
            // this list.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // don't have service yet or not playing this list
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // The rows redraw so no row keeps a stale play state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The manager's current playlist is set before the SAVE request is started, so the list is in
    * place before the service handles the request.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio628253_PlaylistManager.class);
      intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      Audio628253_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
    * sync, unbinds both services and unregisters the receivers. The cached title view and seek bar
    * are dropped so they are looked up again on return, and the refresh progress is hidden.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         if (!Audio628253_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || serviceBindPending)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindPending = false;
      }
      if (cacheServiceBound)
      {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();

   }

   /**
    * Cancels any info fetch and drops the pending item and the service reference before the base
    * class finishes.
    */
   @Override
   public void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * With showShareItem the share item is always shown as an action with its icon; otherwise it is
    * removed. The refresh item is kept only when needRefreshAction is set, and a deferred progress
    * request is replayed once the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareItem)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshAction();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the current modes; any repeat mode other than ONE_TRACK
    * and ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
      if (submenuItem != null)
      {
         SubMenu submenu = submenuItem.getSubMenu();
         if (submenu != null)
         {
            int idToCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on);
            MenuItem item = submenu.findItem(idToCheck);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      submenuItem = menu.findItem(R.id.repeat_mode);
      if (submenuItem != null)
      {
         SubMenu submenu = submenuItem.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int idToCheck = R.id.repeat_mode_off;
            switch (mode)
            {
               case ONE_TRACK:
                  idToCheck = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  idToCheck = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem item = submenu.findItem(idToCheck);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Private preferences file holding the shuffle and repeat modes.
    */
   private SharedPreferences getAudioPrefs()
   {
      return getSharedPreferences(PREFS_SETTINGS,
         Context.MODE_PRIVATE);
   }

   /**
    * Returns the saved mode first. Because getString defaults to OFF, loadSavedRepeatMode gives a
    * value whenever preferences are available, so the list, service and OFF fallbacks apply only
    * when it returns null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Same order as getRepeatMode: saved preference, then the activity's list, then the service,
    * then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = loadSavedShuffleMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * valueOf throws if the stored name is not a RepeatMode constant.
    */
   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      Playlist.RepeatMode retval = null;
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null)
      {
         String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
         retval = Playlist.RepeatMode.valueOf(modeName);
      }

      return retval;
   }

   /**
    * valueOf throws if the stored name is not a ShuffleMode constant.
    */
   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      Playlist.ShuffleMode retval = null;
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null)
      {
         String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

         retval = Playlist.ShuffleMode.valueOf(modeName);
      }

      return retval;
   }

   /**
    * Refresh saves the scroll position and rebuilds the list; goto_current_track only shows a
    * toast. The shuffle entries leave allDone false, so the base class also sees them. The repeat
    * entries act only while a list is loaded, and stop works whenever the service exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle item selection
      boolean allDone = false;
      switch (item.getItemId())
      {
         case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            allDone = true;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this,
               R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            allDone = true;
            break;

         case R.id.share:
         {
            String shareText = "";
            // With a service track the text is listening_to around its now-playing text, unless
            // that text is empty or no_track, followed by a space and the path if shareable.
            // Without one, describeTrack of the list's current item is used, and failing both the
            // app name.
            if ((audioService != null) &&
                audioService.hasTrack())
            {
               String trackTitle = audioService.getNowPlayingText();
               if ((trackTitle != null) && (trackTitle.length() > 0) &&
                   !trackTitle.equals(getString(R.string.no_track)))
               {
                  shareText = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.isShareableUrl())
               {
                  if (shareText.length() > 0)
                  {
                     shareText = shareText + " ";
                  }
                  shareText = shareText + currentItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               shareText = describeTrack(playlist.getCurrentItem());
            }

            String trackDescription = shareText;
            if (trackDescription.length() == 0)
            {
               String appname = AppNames.getName(this, appNameResId);
               trackDescription = getString(R.string.listening_to, appname);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain"); //NON-NLS
            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

            startActivity(intent);

            allDone = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               allDone = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               allDone = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               allDone = true;
            }
            break;

         case R.id.stop:
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(),
                                              null,
                                              this,
                                              audioService.getClass());
               startService(stopIntent);
            }
            allDone = true;
            break;
         default:
            break;
      }
      return allDone || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the dialog and refresh state; the scroll offset is read from the live view only while
    * the info dialog is showing, so a closed dialog saves no offset.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      if (pendingInfoItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadInfoUrl);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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

   /**
    * Loads the banner into the content ad area when the base activity signals a delayed ad load.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * A swatch color of -1 leaves the control bar background as it is; the text color is always
    * passed to applyThemeColors, where -1 means theme-derived colors.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
   {
      if (swatchColor != -1)
      {
         toolbarSwatchColor = swatchColor;
         LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsView != null)
         {
            controlsView.setBackgroundColor(toolbarSwatchColor);
         }
      }
      applyThemeColors(swatchTextColor);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Saves the list scroll and playback state on every pause, and clears the
    * retained-configuration flag.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      saveListState();
      retainingConfig = false;
   }

   /**
    * Only expandable lists react. An EXPANDED status rebuilds the list and a SAVED status reloads
    * the file if it is at most 24 hours old; any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio628253_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylistWithMaxAge(86400000L);
         }
      }
   }

   /**
    * Builds an initial list with the shared folder, automatic source, current modes and this class
    * as owner, and gives it to the manager. It then starts an EXPAND request with the four track
    * resource arrays, asking the manager to save the result, and shows the refresh progress. The
    * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Audio628253_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = PLAYLIST_FOLDER;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();

      Playlist list = expander.build();

      Audio628253_PlaylistManager.setCurrentPlaylist(list);

      expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628253_track_files);
      expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628253_track_titles);
      expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628253_track_descriptions);
      expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628253_track_types);

      expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      expandIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);

      showRefreshAction();
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Order matters: the broadcast manager is needed by onStart, the control stub must be inflated
    * before the buttons are wired, and the list view must exist before refreshList. Saved state is
    * restored before the playlist is requested, because the track info flags choose the load age.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio628253_activity_title);
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id from its own layout.
         stub.setInflatedId(View.NO_ID);

         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prev = (ImageButton)findViewById(R.id.prev);
      if (prev != null)
      {
         prev.setOnClickListener(this);
      }
      ImageButton next = (ImageButton)findViewById(R.id.next);
      if (next != null)
      {
         next.setOnClickListener(this);
      }
      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setOnClickListener(this);
      }

      ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setOnClickListener(this);
      }

      trackList = (RecyclerView)findViewById(R.id.recycler);
      trackList.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);

      if (appNameResId == -1)
      {
         appNameResId = AppNames.getNameResId(this);
      }

      // true when track info is shown or being fetched
      boolean trackInfoRequested;

      if (savedInstanceState != null)
      {
         trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoRequested;
         lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
         pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingInfoItem != null)
         {
            trackInfoRequested = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoRequested = false;
      }

      Intent i = getIntent();
      if (i != null && savedInstanceState == null)
      {
         // The auto-play index is read only on a fresh start, so a recreated activity does not
         // play it again.
         autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
         i.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirstTrack = false;

      // When the manager is idle, an expandable list is requested with a 24-hour age limit, or 0
      // while track info is shown or being fetched; a plain list is built at once from the
      // resource arrays and shown.
      if (!Audio628253_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio628253_track_types,
            R.array.Audio628253_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = PLAYLIST_FOLDER;
            Playlist.PlaylistExpander loaded = expander.fromResources(this,
               R.array.Audio628253_track_files,
               R.array.Audio628253_track_titles,
               R.array.Audio628253_track_descriptions,
               R.array.Audio628253_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = getRepeatMode();
            loaded.ownerClassName = getClass().getName();
            playlist = loaded.build();
            refreshList();
         }
      }
      else
      {
         // While the manager is busy the list arrives later through a broadcast; only the flags
         // are set on a fresh start and the progress is shown if an expansion is running.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio628253_track_types,
               R.array.Audio628253_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio628253_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adSpaceLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, adSpaceLayout);

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // Starts with theme-derived colors; onToolbarSwatchReady can replace them later.
      applyThemeColors(-1);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio628253_activity_title);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Parent navigation is allowed when the shared checker finds a reachable parent for "material".
    */
   @Override
   protected boolean isParentReachable()
   {
      return (parentNavigator.isReachable(this, "material"));
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return PICKER_TYPE;
   }

   @Override
   protected void onUserLeaveHint()
   {

   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Dialog 2 fills each section from the trackInfo fields and hides any section whose value is
    * empty. Dialog 3 starts a fresh info fetch on every preparation: live streams query metadata
    * unless the path is the last bad one, assets are opened from the app's assets, and other items
    * are read from their path.
    */
   @Override
   protected void onPrepareDialog(int dialogId,
      Dialog dialog
   )
   {
      super.onPrepareDialog(dialogId, dialog);
      TextView text;
      View trackSection;
      View trackLine;
      if (dialogId == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {

            text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null)
            {
               text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                                                                  : getString(R.string.track_has_no_title));
            }
            trackSection = trackInfoView.findViewById(R.id.artist_heading);
            trackLine = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.VISIBLE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.GONE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
            trackSection = trackInfoView.findViewById(R.id.album_heading);
            trackLine = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.VISIBLE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.GONE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
            trackSection = trackInfoView.findViewById(R.id.year_heading);
            trackLine = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.VISIBLE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.GONE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            trackSection = trackInfoView.findViewById(R.id.shoutcast_heading);
            trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.VISIBLE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.GONE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
            trackSection = trackInfoView.findViewById(R.id.description_heading);
            trackLine = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.VISIBLE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out; it is
                  // restored only when a description is shown.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (trackSection != null)
               {
                  trackSection.setVisibility(View.GONE);
               }
               if (trackLine != null)
               {
                  trackLine.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (dialogId == 3)
      {
         final AudioItem item = pendingInfoItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               // A live stream is queried again only when its path differs from lastBadInfoUrl.
               // Otherwise the dialog opens straight away with empty metadata.
               if (isDifferentFromLastBadUrl(item.uri))
               {
                  pendingInfoItem = item;
                  LiveInfoListener listener = new LiveInfoListener(this, item);
                  LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
                  infoTask = liveTask;
                  liveTask.execute(new String[]{item.uri});
               }
               else
               {
                  showTrackInfoWithDialog(item, MetadataResult.empty());
               }
            }
            else
            {
               pendingInfoItem = item;
               FileInfoListener listener = new FileInfoListener(this, item);
               if (item.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  infoTask = assetTask;
                  try
                  {
                     String assetName = item.uri;
                     // The asset path is prefixed with the playlist folder; for example folder
                     // "Audio628253/playlist_4" and path "a.mp3" give
                     // "Audio628253/playlist_4/a.mp3". A null or empty folder leaves the path
                     // alone.
                     String prefix = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                     if (prefix != null && !"".equals(prefix))
                     {
                        assetName = prefix + "/" + assetName;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(assetName);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  }
                  catch (IOException e)
                  {
                     // A failed open clears the request and posts InfoFailureRunnable, so the
                     // dialog still opens with the item's own title and description.
                     e.printStackTrace();
                     infoTask = null;
                     pendingInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new InfoFailureRunnable(this, item));
                     }
                  }
               }
               else
               {
                  FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                  infoTask = fileTask;
                  fileTask.execute(new String[]{item.uri});
               }
            }
         }
         else
         {
            // No pending item, for example after the fetch was cancelled, so the progress dialog
            // is removed and a toast is shown.
            if (handler != null)
            {
               handler.post(new ReleaseInfoRunnable(this));
            }
         }
      }

   }

   /**
    * Dialog 2 is the track info box; OK or cancel clears showingTrackInfo so it is not restored.
    * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
    * dialog, so the next showDialog(3) creates and prepares it again. Other ids go to the base
    * class.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      ProgressDialog progressDialog = null;
      final Dialog dialog;
      switch (id)
      {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(Audio628253.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog,
                     int which
                  )
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case 3:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     // allow it to be recreated if it is wanted again.
                     removeDialog(3);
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

   /**
    * Scrolls to the row index saved by saveListState, or row 0 when none was saved.
    */
   private void restoreListScroll()
   {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int listIndex = prefs.getInt(PLAYLIST_LIST_INDEX, 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Saves the first fully visible row, or 0 when none is, together with the list's playback state
    * name and current index under "currentTrack" when a list is loaded.
    */
   private void saveListState()
   {
      if (layoutManager != null)
      {
         int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (itemPosition == RecyclerView.NO_POSITION)
         {
            itemPosition = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt(PLAYLIST_LIST_INDEX, itemPosition);
               if (playlist != null)
               {
                  //
                  // Save these in case we get killed
                  // and do not otherwise have access to them
                  editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only with a service and a loaded list that isSameList reports as the service's list.
    */
   private boolean isPlayingThisPlaylist()
   {
      boolean playingThisList = (audioService != null &&
                                 playlist != null &&
                                 playlist.isSameList(audioService.getPlaylist()));
      return playingThisList;
   }

   /**
    * Creates the adapter on first use with this activity as all three listeners, and afterwards
    * only swaps its list. It then restores the scroll position and handles a pending auto-play
    * request. It returns early when there is no list view.
    */
   private void refreshList()
   {
      if (trackList == null)
      {
         return;
      }

      if (trackList.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_audio628253);

         trackList.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListScroll();

      if (playlist != null && audioService != null)
      {
         // A requested track is played only when the service is stopped, or when it is paused on a
         // different list. A paused session on this same list is left alone.
         if (autoPlayTrack >= 0)
         {
            boolean playMatches = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playMatches))
            {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (!autoPlayFirstTrack)
         {
            // With no request at all there is nothing to reset.
            return;
         }
         else
         {
            boolean playMatches = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playMatches))
            {
               playTrackAt(0);
            }
         }
         autoPlayFirstTrack = false;
      }
   }

   /**
    * Expands the refresh item's action view when the menu exists; otherwise records the request
    * for onCreateOptionsMenu to replay.
    */
   private void showRefreshAction()
   {
      startProgressWhenReady = false;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   /**
    * Collapses the refresh action if present and drops any deferred request.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Stops the blink and makes the time visible again, since the blink may have left it hidden;
    * nothing happens before the time view has been looked up.
    */
   private void stopTimeBlink()
   {
      if (blinkHelper != null)
      {
         if (currentTimeView != null)
         {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * statusText is updated even when the title view is missing, so saved state and the no_track
    * checks still see the latest text.
    */
   private void setTrackTitle(String newText)
   {
      statusText = newText;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(newText);
      }
   }
}
