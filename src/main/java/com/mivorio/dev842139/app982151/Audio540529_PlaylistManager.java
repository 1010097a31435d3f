/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist from a
 * named file, with an optional age check, it expands the current playlist with tracks from four
 * string-array resources, and it saves a playlist. onHandleIntent picks the job by intent action
 * and calls loadPlaylist, savePlaylist or a Playlist.PlaylistExpander, then sends a local
 * broadcast with the outcome. Every step goes through setStatus, which keeps the status in a field
 * and commits it to shared preferences, so the static helpers can query it from other components.
 * A cancel arrives through onStartCommand on the main thread and marks the volatile loader and
 * expander, and the worker checks them after each operation. The static currentPlaylist is shared
 * state: loading and expanding set it, while expanding and saving read it.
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

/**
 * An IntentService that loads, expands and saves a playlist.
 * Results are signalled with local broadcasts.
 * When loading, a maximum age can be given; a playlist older than that is reported as stale
 * and not used. A maximum age of 0 or less disables the check.
 * There is a convenient method to help you create a load intent:
 *     static Intent createLoadIntent(Context context, String playlistFileName)
 * The current status is persisted in shared preferences so it can be queried from elsewhere.
 */
public class Audio540529_PlaylistManager extends IntentService
{
    /**
     * Exposed through getActionPrefix. The status itself is stored in the PREFS_NAME file under
     * PREFS_KEY_STATUS, not under this prefix.
     */
    private static final String PREFS_KEY_PREFIX = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.";
    /**
     * Preferences file that holds the status; readStatus and persistStatus must use this same name
     * and PREFS_KEY_STATUS to see each other's values.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * ACTION_CANCEL is caught in onStartCommand before it reaches the queue; the other three are
     * dispatched in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions (no Audio540529 segment), so senders
     * and receivers must copy these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Applies only when a load intent has no max-age extra; createLoadIntent always puts 0L, so
     * its intents skip the age check.
     */
    private static final long default_load_age_milliseconds = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread; it starts as UNKNOWN in each new service instance, unlike the persisted
     * copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by ACTION_CANCEL and never reset to false in this class.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and save, and kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    private LocalBroadcastManager broadcastManager;
    /**
     * Stays assigned after an expansion finishes, so the cancel check after a later load also
     * looks at this old expander's isCancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives a single service instance and can be read through the static
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio540529_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Audio540529_PlaylistManager");
    }


    /**
     * A convenience method to make it easy to create an intent to load a playlist.
     * @param context the context to bind the intent to
     * @param playlistFileName the name of the playlist
     * @return an intent
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        // Explicit intent aimed at this class, so startService delivers it to onHandleIntent as
        // ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540529_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // 0 makes loadPlaylist accept a file of any age; leaving the extra out would apply the
        // one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return intent;
    }

    /**
     * This is the method that actually loads the Playlist
     * @param playlistFileName the name of the playlist to load
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs)
    {
        // Returns null when the load is cancelled, fails, finds a stale file or finds no file. The
        // status records which case happened, except after a cancel.
        Playlist playlist = null;
        // Assigned before load starts so that a cancel arriving meanwhile can reach this loader.
        store = new Playlist.PlaylistLoader();
        if (store != null)
        {
            try
            {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                // A missing file throws FileNotFoundException and other read problems throw
                // IOException; both are caught below and only set a status.
                store.load(this, playlistFileName);
                // When the loader was cancelled without failing, neither branch sets a status;
                // onHandleIntent then sets CANCELLED_LOADING.
                if ((!store.isCancelled()) && (!store.hasFailed()))
                {
                    // Example: timestamp 90 minutes ago with the default max age of 86,400,000 ms
                    // gives age 5,400,000, which is in range, so FRESH. A timestamp later than now
                    // gives a negative age, which counts as stale whenever a max age is set.
                    long age = now - store.timestamp;
                    // determine if it's too old, unless no max age was specified
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs)))
                    {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends any broadcast, and even if a cancel later turns the result into
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (store.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay ahead of IOException, its superclass; a missing file gives
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // - - - - - - - STATIC METHODS - - - - - - - - -
    /**
     * Reads the persisted status, so it can be used to find out the playlist status from elsewhere.
     * @param c a ContextWrapper
     * @return the playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        // UNKNOWN is returned until some setStatus has persisted a value.
        PlaylistStatus updatedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PREFS_KEY_STATUS))
            {
                // The stored text is an enum name written by persistStatus; valueOf maps it back
                // and throws IllegalArgumentException for any string that is not a constant name.
                updatedStatus = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return updatedStatus;
    }

    /**
     * The prefix is the common start of every ACTION_ and BROADCAST_ACTION_ string, so callers can
     * use it to match this service's actions; the EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix()
    {
        return PREFS_KEY_PREFIX;
    }

    /**
     * For external usage.
     * @param playlist the playlist to keep as the current playlist (from which it may be saved).
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on; a later successful load or
        // expansion overwrites it.
        currentPlaylist = playlist;
    }

    /**
     * This is the method that actually saves the Playlist to storage.
     * @param playlistToSave the playlist to save
     * @param playlistFileName the name to save the playlist under
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFileName)
    {
        // A null playlist or a null or empty name ends here with ERROR_SAVING; the error broadcast
        // carries the name only when it is not null.
        if ((playlistToSave == null) || (playlistFileName == null) || ("".equals(playlistFileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // Persisted before writing so isSavingOrExpanding reports busy during the write, and
        // onDestroy leaves the loader alone while this status holds.
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist to write and replaces any loader left from an earlier load, so a
        // cancel now targets this save.
        store = new Playlist.PlaylistLoader(playlistToSave);
        if (store == null)
        {
            return;
        }
        try
        {
            // Success returns at once; an IOException falls through to the ERROR_SAVING status and
            // error broadcast after the catch.
            store.save(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Helpers to make it easier to find out when the service is/is not busy
     */
    static boolean isExpanding(ContextWrapper c)
    {
        // These helpers read the persisted status, not the field, so they work from any component,
        // even when no service instance is running, and reflect the last setStatus made by any
        // instance.
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is reported as busy by isLoadingOrExpanding and by isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus currentStatus = readStatus(c);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus currentStatus = readStatus(c);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // - - - - - - - OVERRIDE METHODS - - - - - - - - -
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or expansion that is still in progress.
     */
    @Override
    public void onDestroy()
    {
        // While saving, the loader is not marked cancelled, so a write in progress is not cut
        // short; the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING)
        {
            if ((store != null) && (store.isRunning() || store.isPending()))
            {
                // Setting the state directly is what store.isCancelled later reports, which turns
                // the result into CANCELLED_LOADING.
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService may pass a null intent when the service is restarted; it is then ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding reports busy from the start,
                // even when the name check below fails.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, default_load_age_milliseconds);
                if ((playlistFileName == null) || ("".equals(playlistFileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // A cancel from any of three places (the service flag, the loader, or an expander
                // left from an earlier expansion) takes precedence over a result, so a loaded
                // playlist is then not broadcast, although FRESH may already have been persisted
                // and AudioService notified.
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                // We may have been cancelled during that function
                if ((cancelled) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else if (playlist != null)
                {
                    // This helper also stores the playlist as currentPlaylist, making it the one
                    // that expand and save use next.
                    broadcastPlaylistLoaded(playlistFileName, playlist);
                }
                else
                {
                    // The broadcast carries the status that loadPlaylist set, such as STALE or
                    // NOT_FOUND, so receivers can tell why nothing was loaded.
                    broadcastPlaylistNotLoaded(playlistFileName);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String originalPlaylistId = null;
                String playlistFileName = null;
                boolean saveAfterExpanding = false;
                if (originalPlaylist != null)
                {
                    originalPlaylistId = originalPlaylist.id;
                    // All four ids must name string-array resources; the default 0 is not a
                    // resource id, and resources.getStringArray throws Resources.NotFoundException
                    // for an id that does not exist.
                    int fileNamesStringArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int fileTitlesStringArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int fileDescriptionsStringArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int fileTrackTypesStringArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a name other than "". A null name passes this test,
                    // and savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                    saveAfterExpanding = (!"".equals(playlistFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that came before expansion starts skips building entirely;
                    // CANCELLED_EXPANDING set here stays, because the final error branch needs the
                    // flag to be clear.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field before tracks are added so onStartCommand and
                            // onDestroy can cancel it; it starts with the original playlist's id
                            // and title.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null)
                            {
                                String[] fileNamesStringArray = resources.getStringArray(fileNamesStringArrayResourceId);
                                String[] fileTitlesStringArray = resources.getStringArray(fileTitlesStringArrayResourceId);
                                String[] fileDescriptionsStringArray = resources.getStringArray(fileDescriptionsStringArrayResourceId);
                                String[] fileTrackTypesStringArray = resources.getStringArray(fileTrackTypesStringArrayResourceId);
                                // Copies the playback settings so the expanded playlist keeps the
                                // original's load policy, shuffle, repeat and owner.
                                expander.loadPolicy = originalPlaylist.loadPolicy;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                expander.ownerClassName = originalPlaylist.ownerClassName;
                                // Arrays go in the order file names, titles, descriptions, track
                                // types; build produces the new playlist.
                                expandedPlaylist = expander.addTracks(
                                        fileNamesStringArray,
                                        fileTitlesStringArray,
                                        fileDescriptionsStringArray,
                                        fileTrackTypesStringArray
                                ).build();
                            }
                        }
                    }
                }
                // We may have been cancelled during that function
                if ((expander != null) && (expander.isCancelled()))
                {
                    // An expander cancelled during the build takes precedence over whatever it
                    // produced.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (expandedPlaylist != null)
                {
                    // Status, then AudioService, then the broadcast (which replaces
                    // currentPlaylist), then the optional save; a failed save shows up as a
                    // separate ERROR broadcast after EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(playlistFileName, expandedPlaylist);
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                }
                else if (!cancelled)
                {
                    // Reached only when nothing was built and the service flag is clear, so an
                    // earlier CANCELLED_EXPANDING is not overwritten with an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves currentPlaylist, which is the last one loaded, expanded or passed to
                // setCurrentPlaylist; when it is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here on the main thread instead of in the queue, because onHandleIntent runs
            // one intent at a time and a queued cancel would wait until the work it should stop
            // had finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (store != null)
                {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // super.onStartCommand still queues this intent afterwards, but onHandleIntent has
                // no ACTION_CANCEL branch and ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus updatedStatus)
    {
        // The field is set first, then the value is committed, so readStatus in another component
        // sees it once setStatus returns.
        status = updatedStatus;
        persistStatus(PREFS_KEY_STATUS, updatedStatus);
    }

    /**
     * Writes the status to the shared preferences.
     *
     * @param key the preferences key under which to write the status
     */
    private void persistStatus(String key, PlaylistStatus updatedStatus)
    {
        // Every call comes from setStatus with PREFS_KEY_STATUS, the key that readStatus checks.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString(key, updatedStatus.name());
                // commit writes synchronously; the calls come from onHandleIntent on the worker
                // thread.
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String playlistFileName, Playlist playlist)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist find the loaded playlist;
        // the broadcast itself carries only the name and id.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(String playlistFileName, Playlist playlist)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist; // To remember the latest one we were using
        // Carries only the playlist id; the file name passed in is not added to this broadcast.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String playlistFileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the enum name, so receivers can turn it back with PlaylistStatus.valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Both extras are optional: expansion errors pass no file name, and load and save errors
        // pass no id, so receivers must handle missing extras.
        if (playlistFileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
