/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: a
 * load goes through a PlaylistLoader and is kept only if its timestamp is within the requested
 * age, an expansion builds a new playlist from four string-array resources with a
 * PlaylistExpander, and a save writes the current playlist. Every state change goes through
 * updateStatus, which keeps the status in a field and commits it to private SharedPreferences so
 * the static readStatus helpers can report progress to other components. A loaded or expanded
 * playlist becomes the static current playlist and is handed to AudioService. A cancel intent is
 * handled in onStartCommand on the main thread instead of in the queue; it flags the running
 * loader or expander as cancelled and stops the service.
 */
package com.mivorio.dev842139.app982151;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app982151.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app982151.Playlist.PlaylistLoader;
import com.mivorio.dev842139.app982151.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540510_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcasts sent when a job ends; NOT_LOADED and ERROR also carry the status name under
	 * PARAM_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.broadcast.ERROR";

	/**
	 * Private preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by every instance in the process; replaced after a successful load or expansion and
	 * read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * A max age of zero or less turns off the freshness check in loadPlaylist.
	 */
	public static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PARAM_FILENAME = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME";
	public static final String PARAM_PLAYLIST_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PARAM_FILES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_STATUS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written by updateStatus, so broadcasts can report it without reading
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the current job's worker so onStartCommand and onDestroy, which run on the main thread,
	 * can cancel it while the worker thread replaces them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * The prefix shared by every ACTION_ and BROADCAST_ string; the PARAM_ extras use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app982151.Audio540510.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio540510_PlaylistManager.class);
		i.putExtra(Audio540510_PlaylistManager.PARAM_FILENAME, filename);
		i.putExtra(Audio540510_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0l);

		return i;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; the literal key is the same as PREF_STATUS.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			if (playlistPrefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public Audio540510_PlaylistManager() {
		super("Audio540510_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a still running load (unless saving) and a still running expansion
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// A load is cancelled by setting its state directly; loadPlaylist checks
					// isCancelled once load returns.
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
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
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null or empty filename reports ERROR_LOADING without trying to load.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// If a cancel action comes in during a load, the thread will cancel. 
					// We should not send a successful completion message! 
					if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
						// A null result means STALE, NOT_FOUND or ERROR_LOADING, which the
						// not-loaded broadcast passes on as the status name.
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(filename, loadedPlaylist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps this job on one playlist even if the static field is replaced
				// meanwhile.
				final Playlist thisPlaylist = currentPlaylist;

				if (thisPlaylist != null) {
					String playlistId = thisPlaylist.id;

					Playlist expandedPlaylist = null;

					// All four array ids are required; the default 0 names no resource, and
					// getStringArray throws for it.
					final int audioFilesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(PARAM_FILENAME);
					// An empty filename turns auto-save off; savePlaylist separately rejects a
					// missing one with ERROR_SAVING.
					final boolean autoSaveAfterExpanding = !"".equals(savePlaylistFilename) ? intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false)
							: false;

					// A cancel that arrived before this job started skips the expansion entirely.
					if (!cancelled) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
							if (expander != null) {
								String[] audioFiles = res.getStringArray(audioFilesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrResId);
								String[] types = res.getStringArray(typesResId);
								// Carry the playback state over so the expanded playlist keeps
								// its load policy, shuffle, repeat and owner class.
								expander.loadPolicy = thisPlaylist.loadPolicy;
								expander.shuffleMode = thisPlaylist.shuffleMode;
								expander.repeatMode = thisPlaylist.repeatMode;
								expander.ownerClassName = thisPlaylist.ownerClassName;
								expandedPlaylist = expander.addTracks(audioFiles, titles, descriptions, types).build();
							}
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					// A cancel during addTracks or build leaves the expander cancelled, so even a
					// built playlist is dropped with CANCELLED_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);

							// Load the tracks back into the audio service player
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Make the newly expanded playlist the current one and announce it
							broadcastPlaylistExpanded(expandedPlaylist);

							// Saving after the broadcast means receivers see EXPANDED first; the
							// save then moves the status to SAVED or ERROR_SAVING.
							if (autoSaveAfterExpanding) {
								savePlaylist(expandedPlaylist, savePlaylistFilename);
							}
						} else if (!cancelled) {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expansion needs a current playlist, so one must have been loaded or set
					// first.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(PARAM_FILENAME);

				// currentPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Intercept this in onStartCommand to ensure its executed ASAP
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Stored in the field before loading so that a cancel arriving during the load can reach
		// it.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load. Example: a max of 86,400,000 and a
				// timestamp 7,200,000 ms earlier gives 7,200,000 ≤ max, so FRESH; a timestamp in
				// the future gives a negative age and STALE.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no new status here and returns null; a failed one is
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs = nowMillis - loader.timestamp;
					if (maxAgeMillisecs <= 0l || (playlistAgeMillisecs >= 0l && playlistAgeMillisecs <= maxAgeMillisecs)) {
						// Only a fresh playlist is returned and passed to AudioService; a stale
						// one returns null with status STALE.
						result = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is NOT_FOUND rather than ERROR_LOADING, so receivers can tell the
				// two apart.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING report
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one that wraps the playlist; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps success from reaching the error report below, which also
				// handles an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Guards against a null intent before reading the action.
		final String action = intent != null ? intent.getAction() : null;

		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// running on the worker thread instead of waiting behind it.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in this class goes
	 * through here.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist result) {
		if (result != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = result;

			intent.putExtra(PARAM_FILENAME, filename);
			intent.putExtra(PARAM_PLAYLIST_ID, result.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND.
		intent.putExtra(PARAM_STATUS, status.name());
		intent.putExtra(PARAM_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist result) {
		if (result != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending, as with loads, so receivers see the expanded playlist as
			// current.
			currentPlaylist = result;

			intent.putExtra(PARAM_PLAYLIST_ID, result.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(PARAM_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name lets receivers tell a cancel from a failure; the filename and id are
		// added only when known.
		intent.putExtra(PARAM_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(PARAM_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

}
