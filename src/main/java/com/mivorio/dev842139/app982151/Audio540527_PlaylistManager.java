/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A successful load becomes the static current
 * playlist. A later expand request adds tracks to it from string array resources, replaces it and
 * may save it. A save request writes whatever playlist is current. Each step records its status in
 * a volatile field and in private shared preferences, so other components can poll it through
 * readStatus. Cancel requests skip the queue in onStartCommand and flag whichever loader or
 * expander is held.
 */
package com.mivorio.dev842139.app982151;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by local broadcast.
 */
public class Audio540527_PlaylistManager extends IntentService {
  // Read-only
  static final String PACKAGE_NAME = "com.mivorio.dev842139.app982151";
  static final String MODULE_NAME = "Audio540527";
  /**
   * Name of the private preferences file that holds the status, e.g.
   * com.mivorio.dev842139.app982151.Audio540527.PlaylistManager.
   */
  private final static String PREF_FILENAME = PACKAGE_NAME + "." + MODULE_NAME + ".PlaylistManager";
  public static String getActionPrefix() { return PACKAGE_NAME + "." + MODULE_NAME + ".PlaylistManager."; }
  
  /**
   * Unlike the action prefix, this prefix leaves out the module name, so extras are named like
   * PACKAGE_NAME.PlaylistManager.extra.FILENAME.
   */
  private static final String PARAM_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  private static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
  public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
      
  static final String PARAM_FILENAME = PARAM_PREFIX + "FILENAME";
  static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
  static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
  static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
  static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
  
  static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
  static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String PARAM_STATUS = PARAM_PREFIX + "STATUS";
  static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
  
  
  /**
   * Key inside the preferences file under which setStatus stores the enum constant name.
   */
  static final String STATUS_KEY = "STATUS";
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so the result of a load outlives this service instance and stays reachable through
   * getCurrentPlaylist; expand and save both read it.
   */
  private static Playlist currentPlaylist;


  /**
   * These fields are volatile because onStartCommand and onDestroy read them on the main thread
   * while onHandleIntent assigns them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  
  public Audio540527_PlaylistManager() {
    super("Audio540527_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio540527_PlaylistManager.class);
    intent.putExtra(PARAM_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
    // extra gets the one-day default in onHandleIntent.
    intent.putExtra(PARAM_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }
  
  /**
   * Reads the last status saved to shared preferences.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
    if(prefs != null) {
      if( prefs.contains(STATUS_KEY) ) {
        String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name.
        status = PlaylistStatus.valueOf(name);
      }
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING; 
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Mirrors the last setStatus on this instance; broadcastError and the not-loaded broadcast copy
   * its name into their intents.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  @Override
  public void onDestroy() {
    // Abort loading that is still in progress unless a save is running
    if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
      fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
    }
    if(expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();    
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here so that it does not wait behind queued work
    if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if(fileLoader != null) {
        fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if(expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued here; onHandleIntent receives it and does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  
  /**
   * When expanding, it uses the current playlist (most likely the one set by a previous load).
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(PARAM_FILENAME);
        // When the extra is absent, the age limit is one day (86400000 ms).
        final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 1000*60*60*24);
          
        if(filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename,  maxAgeMillisecs);
          
          // Cancellation is checked only after the load returns. This also catches an expander
          // cancelled during an earlier request on the same instance.
          if(cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if(playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PARAM_STATUS, status.name());
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            if(playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast, so receivers that call getCurrentPlaylist already
              // see the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(PARAM_FILENAME, filename);
              broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist loadedPlaylist = currentPlaylist;  // from Load
        if(null != loadedPlaylist) { 
          String loadedPlaylistId = loadedPlaylist.id;
          // A missing resource id defaults to 0, for which getStringArray throws
          // Resources.NotFoundException.
          int playlistFilesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
          int playlistTitlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
          int playlistDescriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
          int playlistTrackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
          String expandedFilename = intent.getStringExtra(PARAM_FILENAME);
          // A null filename passes the empty-string test, so with the save flag true it reaches
          // savePlaylist, which rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(expandedFilename)  &&  intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
          } else if(loadedPlaylist != null) {
            Resources r = getResources();
            // The expander is kept in a field so that it can be cancelled
            if(r == null ||  null == (expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title))) {
            } else {
              String[] loadedFiles = r.getStringArray(playlistFilesResId);
              String[] loadedTitles = r.getStringArray(playlistTitlesResId);
              String[] loadedDescriptions = r.getStringArray(playlistDescriptionsResId);
              String[] loadedTrackTypes = r.getStringArray(playlistTrackTypesResId);
              Playlist.PlaylistExpander playlistExpander = expander;
              // The expander is built only from the id and title, so the other playlist fields
              // are copied over before expanding.
              playlistExpander.loadPolicy = loadedPlaylist.loadPolicy;
              playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
              playlistExpander.repeatMode = loadedPlaylist.repeatMode;
              playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
              expandedPlaylist = playlistExpander.addTracks(loadedFiles, loadedTitles, loadedDescriptions, loadedTrackTypes).build();
            }
          }
          // The expander may have been cancelled from the main thread during addTracks or build;
          // that takes priority over any result.
          if(expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          } else if(expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist; currentPlaylist is replaced only below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if(expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if(saveAfterExpanding) {
              savePlaylist(expandedPlaylist, expandedFilename);
            }
          } else if(!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(PARAM_FILENAME);
        // Saves whatever is current, which may be a loaded, expanded or externally set playlist;
        // null ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(PARAM_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The error carries the status name, so every caller calls setStatus before broadcastError.
    broadcastIntent.putExtra(PARAM_STATUS, status.name());
    if(filename != null)
      broadcastIntent.putExtra(PARAM_FILENAME, filename);
    if(playlistId != null)
      broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void writeStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so the status is on disk before the caller goes on to
        // broadcast.
        editor.commit();
      }
    }
  }
  
  /**
   * Keeps the status in the field and writes it to shared preferences.
   * @param newStatus  the new status
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    writeStatus(STATUS_KEY, newStatus);
  }
  
  
  /**
   * Returns null on cancel, failure, stale data, a missing file or an I/O error. All but a cancel
   * set a status of their own.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    fileLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if(fileLoader != null) {
      try {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the playlist's age.
        long now = System.currentTimeMillis();
        fileLoader.load(this, filename);
        // A cancelled load sets no status here and stays LOADING until onHandleIntent switches it
        // to CANCELLED_LOADING.
        if(fileLoader.isCancelled() || fileLoader.hasFailed()) {
          playlist = null;  // Cancelled or failed: nothing to return
          if(fileLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          long ageMillisecs = now - fileLoader.timestamp;
          // With the one-day default (86400000) and a timestamp two days old, the age is
          // 172800000, which exceeds the limit, so the playlist is STALE. A timestamp in the
          // future gives a negative age, which is also stale. A limit of 0 or less skips the
          // check.
          if(maxAgeMillisecs > 0  &&  (ageMillisecs < 0  ||  ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = fileLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only on a fresh load; currentPlaylist itself is set by
            // onHandleIntent after the cancel check.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Lets other code replace the playlist that later expand and save requests operate on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist != null  &&  filename != null  &&  !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // fileLoader is replaced with the saving loader, which onDestroy leaves alone while the
      // status is SAVING.
      fileLoader = new Playlist.PlaylistLoader(playlist);
      if(fileLoader != null) {
        try {
        
          fileLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          // Only a completed save returns here. A null playlist, a null or empty filename and an
          // IOException all fall through to ERROR_SAVING.
          return;
          
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }  
}
