/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * by local broadcast and recording a status in SharedPreferences that other components read
 * through the static helpers. Queued intents reach onHandleIntent one at a time: LOAD reads a file
 * through a Playlist.PlaylistLoader and applies an age check, EXPAND builds a larger playlist from
 * string-array resources with a Playlist.PlaylistExpander, and SAVE writes the current playlist. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which sets a flag and cancels
 * the active loader or expander. The static currentPlaylist holds the state shared between
 * requests and with other classes, and AudioService is told about each loaded or expanded
 * playlist.
 */
package com.mivorio.dev842139.app982151;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540521_PlaylistManager extends IntentService
{
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance; the worker thread replaces it only after a
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast read
     * this field, so setStatus must run before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives every later request handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, so no broadcast can be sent before the service is created.
     */
    private LocalBroadcastManager broadcastManager;
    
    
    /** Creates an {@link Intent} for a load operation */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The maximum age of 0 turns off the staleness check in loadPlaylist, which needs
        // maxAgeMillisecs > 0; an intent without this extra defaults to one day instead.
        Intent loadIntent = new Intent("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.action.LOAD",
                                       null,
                                       context,
                                       Audio540521_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return loadIntent;
    }
    
    /** @return the prefix of this service's actions and broadcasts */
    public static String getActionPrefix()
    {
        // Action and broadcast names start with this prefix; the extra keys use a different one,
        // without the Audio540521 segment.
        return "com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.";
    }
    
    /** @return the currently-loaded playlist, or null if none has been loaded */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /** Sets the current playlist */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /** @return true if the status of the playlist manager is "expanding" */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than the instance field, so the answer reflects the
        // last setStatus call even after the service has been destroyed.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /** @return true if the status of the playlist manager is "loading" or "expanding" */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /** @return true if the status of the playlist manager is "saving" or "expanding" */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /** @return playlist status */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The file name must match the one used in saveStatus.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null &&
            sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    
    public Audio540521_PlaylistManager()
    {
        super("Audio540521_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only CANCEL is handled here, on the main thread, so it can take effect while an earlier
        // intent is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first so that onHandleIntent sees the cancel even when no loader
                // or expander exists yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        // super still queues every intent, CANCEL included; onHandleIntent has no CANCEL branch,
        // so that queued copy does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader used while the status is SAVING is left alone; only a load that is running or
        // pending is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.action.LOAD".equals(action)) {
                
                // Set first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            DateUtils.DAY_IN_MILLIS);
                
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries that filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of the three cancel sources turns the result into CANCELLED_LOADING, even
                // when loadPlaylist already set FRESH and told AudioService; currentPlaylist is
                // then left unchanged.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if load() reported a cancel.
                        broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", filename);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.action.EXPAND".equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Copied to a local so that the base stays fixed even if currentPlaylist is
                // replaced while expansion runs.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                Playlist expandedPlaylist = null;
                String playlistId = basePlaylist.id;
                
                // Each resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so the caller must
                // supply all four.
                final int filenamesResId = intent.getIntExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME");
                // andSave is false for an empty filename; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean andSave = !"".equals(filename) &&
                                        intent.getBooleanExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                               false);
                
                // A cancel that arrives before expansion starts is reported with the base
                // playlist's id, and nothing is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the base playlist's id and title, and the lines
                        // below copy its load policy, shuffle, repeat and owner settings.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                                                 basePlaylist.title);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filenamesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            expander.loadPolicy = basePlaylist.loadPolicy;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.ownerClassName = basePlaylist.ownerClassName;
    
                            // The four arrays are passed in the same order as their resource ids,
                            // so their entries must line up track by track.
                            expandedPlaylist = expander.addTracks(filenames,
                                                                  titles,
                                                                  descriptions,
                                                                  trackTypes).build();
                        }
                    }
                }
                
                // An expander cancel takes precedence over a playlist that was built anyway, so a
                // late cancel discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    
                } else if (expandedPlaylist != null) {
                    // EXPANDED is recorded before AudioService is notified, so isExpanding already
                    // reports false during that call.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = expandedPlaylist;
                        
                        broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // The save runs after the expanded broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (andSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.action.SAVE".equals(action)) {
                
                // The save uses whatever currentPlaylist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    /** @return pointer to loaded playlist, or null if not loaded */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stored in the field so that onStartCommand and onDestroy can cancel this load from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            
            try {
                // Taken before load(), so the age is measured to the start of the load.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                // A cancel returning here leaves the status at LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                
                // With now at 10,000, a timestamp of 4,000 and a maximum of 5,000, the age is
                // 6,000, so the playlist is STALE; a timestamp later than now gives a negative age
                // and is treated as stale as well.
                long playlistAge = now - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                    (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // AudioService is told here, before onHandleIntent checks for a cancel and
                // replaces currentPlaylist.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(playlist);
                
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
            return playlist;
        }
        
        return null;
    }
    
    /**
     * Writes the playlist through a loader that wraps it, then reports SAVED or ERROR_SAVING by
     * broadcast; a null playlist or a null or empty filename fails before any write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces the loader field, and because the status is already SAVING, onDestroy will not
        // mark this save as cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            
            // The status is stored before the saved broadcast goes out, so a receiver that calls
            // readStatus sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field that the broadcasts read and the stored copy that readStatus reads,
     * keeping the two in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        saveStatus("STATUS", status);
    }
    
    /** Broadcasts an error carrying the current status */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS",
                        status.name());
        
        if (filename != null) {
            intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
        // Must use the same preferences file as readStatus; commit writes synchronously, so the
        // new status can be read as soon as setStatus returns.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor stringEditor = sharedPrefs.edit();
            if (stringEditor != null) {
                stringEditor.putString(key, status.name());
                stringEditor.commit();
            }
        }
    }
}
