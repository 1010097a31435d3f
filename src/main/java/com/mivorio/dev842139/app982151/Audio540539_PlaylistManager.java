/*
 * Runs playlist work as queued background intents: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the is* helpers, while results go out as local broadcasts.
 * The static sharedPlaylist holds the last loaded, expanded or set playlist, and both EXPAND and
 * SAVE work on it, so one of those must come first or they end in an error status. CANCEL is acted
 * on in onStartCommand by setting a flag and cancelling the active loader or expander, which
 * onHandleIntent checks after loading and around expanding.
 */
package com.mivorio.dev842139.app982151;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each intent to onHandleIntent one at a time on a single worker thread, so
 * the LOAD, EXPAND and SAVE steps never overlap within one instance.
 */
public class Audio540539_PlaylistManager extends IntentService {
    // Sends the status updates as local broadcasts.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save and kept in a field, not a local, so that onStartCommand and
     * onDestroy can reach it to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent in onStartCommand; no shown code clears it, so it lasts for the
     * life of this service instance.
     */
    private volatile boolean cancelled;

    // Shared in-memory copy of the loaded or expanded playlist.
    private static Playlist sharedPlaylist;

    public Audio540539_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio540539_PlaylistManager");
    }

    // Creates an intent that loads the given playlist file
    static Intent createLoadIntent(Context context, String playlistFilePath) {
        // Uses the same LOAD action string that onHandleIntent matches.
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.LOAD");
        intent.setClass(context, Audio540539_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", playlistFilePath);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which needs
        // maxAgeMillis > 0; leaving the extra out would give the one-day default instead.
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable. On cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilePath, long maxAgeMillis) {
        Playlist ret = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return ret;
        long now = 0;

        try {
            // The time is taken before the load, so the age below is measured from when loading
            // started.
            now = System.currentTimeMillis();
            playlistLoader.load(this, playlistFilePath);
            // Only failure sets a status here; a cancelled loader returns null and leaves LOADING
            // for onHandleIntent to replace.
            if (playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return ret;
            // Example: now = 10,000 and timestamp = 4,000 give an age of 6,000; with maxAgeMillis
            // = 5,000 the playlist is STALE. A negative age, from a timestamp in the future, is
            // also treated as stale.
            long playlistAge = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return ret;
            }
            ret = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent replaces sharedPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(ret);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return ret;
    }

    /**
     * Uses the same preferences name and "STATUS" key as putStatus, so any component can read the
     * last status without a running service. Values are written with name(), so valueOf maps them
     * back; with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences
                prefs = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    /**
     * Matches the start of the action and broadcast strings used in this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.";
    }

    /**
     * Replaces the base playlist that later EXPAND and SAVE intents use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilePath) {
        // A null playlist or a null or empty path ends in ERROR_SAVING and an error broadcast
        // without ever setting SAVING.
        if (playlist == null || playlistFilePath == null || "".equals(playlistFilePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilePath, null);
            return;
        }
        // SAVING is set before the loader is created, so onDestroy does not mark a loader in the
        // middle of a save as cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, playlistFilePath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilePath, null);
        }
    }

    /**
     * The field is set first, so a broadcastError right after this call reports the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFilePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", playlistFilePath);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, value.name());
                // commit writes synchronously, so a readStatus from another component sees the new
                // status once this returns; it runs on the worker thread.
                prefEditor.commit();
            }
        }
    }

    private void broadcastError(String filePath, String playlistId) {
        // Creates an Intent for broadcasting.
        Intent broadcastIntent = new Intent();

        // Puts status info into the Intent
        broadcastIntent.setAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the only reason the receiver gets, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS", status.name());
        // LOAD errors pass the file path and EXPAND errors pass the playlist id; null values are
        // left out rather than sent as extras.
        if (filePath != null)
            broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", filePath);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcast methods can
        // rely on this being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader or expander that is still at work, so it is not left in a half-done state.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored with no status change.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the path is checked, so isLoadingOrExpanding reports true
            // as soon as work begins.
            setStatus(PlaylistStatus.LOADING);
            String playlistFilePath = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is missing: 1000 × 60 × 60 × 24 = 86,400,000
            // ms.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // 1 day
            if (playlistFilePath == null || "".equals(playlistFilePath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilePath, null);
                return;
            }
            Playlist pl = loadPlaylist(playlistFilePath, maxAgeMillis);
            // Cancellation wins over the result: even if a playlist was loaded, a cancel flag
            // gives CANCELLED_LOADING and an error broadcast.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilePath, null);
                return;
            }
            // On a null result the status set in loadPlaylist, such as NOT_FOUND, STALE or
            // ERROR_LOADING, goes out in the STATUS extra.
            if (pl == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", playlistFilePath);
                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (pl != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                sharedPlaylist = pl;
                broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", playlistFilePath);
                broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds a new playlist from the current shared playlist plus tracks read from
            // four string-array resources.
            setStatus(PlaylistStatus.EXPANDING);
            // The shared playlist is read once into a local, so a later setCurrentPlaylist does not
            // change the base while expanding.
            Playlist basePlaylist = sharedPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept apart for the error broadcasts sent after expanding.
            String basePlaylistId = basePlaylist.id;
            Playlist pl = null;
            // Each id must name a string-array resource; all four default to 0 when the extra is
            // absent.
            int filesResId = intent.getIntExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            // If filename has zero length, save will be skipped
            String saveFilename = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME");
            // Example: an empty filename gives false whatever the flag says; a null filename with
            // the flag true gives true, and savePlaylist then sets ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(saveFilename)) &&
                    intent.getBooleanExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // Checked before any resources are read, so a CANCEL that arrived earlier skips
            // building entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
            } else if (basePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so a CANCEL can reach it; it takes the base playlist's
                    // id and title.
                    playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        // The new playlist keeps the base playlist's load policy, shuffle and
                        // repeat modes and owner class.
                        expander.loadPolicy = basePlaylist.loadPolicy;
                        expander.shuffleMode = basePlaylist.shuffleMode;
                        expander.repeatMode = basePlaylist.repeatMode;
                        expander.ownerClassName = basePlaylist.ownerClassName;
                        // The four arrays are passed to addTracks in this order, and build
                        // produces the expanded playlist.
                        pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reached the expander while it was building overrides any playlist it
            // produced.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }
            if (pl != null) {
                // Order: EXPANDED is stored, AudioService is told, sharedPlaylist is replaced and
                // broadcast, and the save comes last, so the final status is SAVED or ERROR_SAVING
                // when saving is asked for.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(pl);
                if (pl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = pl;
                    broadcastIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(pl, saveFilename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.SAVE".equals(action)) {
            // With no shared playlist or no path, savePlaylist changes this to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filePath = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME");
            savePlaylist(sharedPlaylist, filePath);
        } else if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Returns null until a load, expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy; the intent is still passed to super and later
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null && "com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Asks the service to stop, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status, so it works from any context without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True during EXPANDING as well as SAVING, since an expand may save its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING;
    }
}
