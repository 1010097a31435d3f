/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread,
 * handling one intent at a time. It reports each result through local broadcasts and records a
 * status both in a field and in shared preferences. The playlist being worked on lives in a static
 * field, which the static accessors share. A successful load or expand replaces it, and a save
 * writes it out. A cancel intent is acted on in onStartCommand on the main thread: it sets
 * volatile flags and cancels the live loader or expander, and the worker checks these after it
 * loads or expands.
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

public class Audio540547_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names begin with the string from getActionPrefix, but the extra keys
     * below use a shorter prefix without Audio540547, so that prefix does not match them.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared with the static accessors and outlives any one service instance
     * while the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Key for the status in the preferences file used by putStatus and readStatus.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors it into preferences for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; once set it stays true for the life of this
     * instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Hold the worker's current expander and loader so main-thread cancel and onDestroy can reach
     * them.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    public Audio540547_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio540547_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before validation so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to a day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once; with a null name the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns null for every outcome but FRESH.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when a playlist came back; an expander cancelled
                    // earlier in this instance also counts.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced only after a fresh, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status name lets receivers tell STALE from NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Intent broadcastIntent;
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Copied once into a local, so a setCurrentPlaylist call during the expansion does
                // not change which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // All four ids must name string-array resources; an absent extra becomes 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the flag true and a null filename, this yields true, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Built from the source id and title; the lines below copy the load
                            // policy, shuffle, repeat and owner class name, so the expanded
                            // playlist keeps the source's settings.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.loadPolicy = playlistToExpand.loadPolicy;
                                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                                playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander counts as not cancelled, so that case falls through to the
                    // null-playlist check.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This runs before currentPlaylist is replaced; AudioService receives
                            // the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Replaced before any save, so SAVE and later EXPAND intents work
                                // on the expanded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // savePlaylist runs after the broadcast and sets SAVING, then SAVED or
                            // ERROR_SAVING, so the stored status ends as the save result rather
                            // than EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveFilename);
                            }
                        } else if (!this.cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With nothing loaded there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING if no playlist is loaded or the filename is
                // missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (!ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * The time is taken before loading, so the age is measured from the request. Example:
     * maxAgeMillis is one day (86,400,000) and the saved timestamp is two hours earlier, so
     * ageMillis is 7,200,000 and the result is FRESH. A timestamp later than timeNow gives a
     * negative age, which counts as STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        try {
            this.loader = new Playlist.PlaylistLoader();
            if (this.loader != null) {
                long timeNow;
                Playlist playlist;
                timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null without a status change, leaving LOADING until
                // onHandleIntent sets CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillis = timeNow - this.loader.timestamp;
                // A max age of zero or less accepts a saved playlist of any age.
                if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the load before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Wraps the playlist in a new loader and stores it in the loader field, so cancel and
     * onDestroy act on this save loader too.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Carries only the filename, not the playlist id.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app982151.Audio540547.PlaylistManager.";
    }

    /**
     * Reads the same preferences file putStatus writes, so any context can see the latest status.
     * Stored values come from status.name() in putStatus, which valueOf turns back into the
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app982151.Audio540547.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        return prefs.contains(STATUS_KEY) ? PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : status;
    }

    /**
     * Updates the field for broadcasts and the preferences for readStatus callers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app982151.Audio540547.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is visible to readStatus once
                // setStatus returns; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The max age of 0 replaces the one-day default, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540547_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace what SAVE and EXPAND act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks use the persisted status, so they work without a reference to a running
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is included because an expand may be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its state directly, while the expander uses
                // its own cancel method.
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast has a manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Example: with status SAVING the save loader is left alone; otherwise a loader that is
        // pending or running is marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
}
