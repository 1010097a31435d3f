/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader,
 * rejects it when older than the allowed age, and keeps the result in a static field. An expand
 * builds a new playlist from four string-array resources around the current playlist's id, title
 * and modes, and can then save it. A save writes the current playlist. Every step records its
 * PlaylistStatus in a volatile field and in shared preferences, so any component can poll it
 * through readStatus. A cancel acts in onStartCommand on the main thread, setting a flag and
 * cancelling the live loader or expander, which the worker checks when that call returns.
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

public class Audio540526_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent dispatches on these actions; CANCEL does its work in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app982151.Audio540526.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app982151.Audio540526.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982151.Audio540526.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982151.Audio540526.PlaylistManager.action.CANCEL";
	
	/**
	 * FILENAME is read from incoming intents and is also put on the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * getActionPrefix returns this prefix, and every broadcast action below starts with it.
	 */
	private static final String BC_PREFIX = "com.mivorio.dev842139.app982151.Audio540526.PlaylistManager.";
	private static final String BC_ACTION_PLAYLIST_LOADED = BC_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BC_ACTION_PLAYLIST_NOT_LOADED = BC_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_ACTION_PLAYLIST_EXPANDED = BC_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BC_ACTION_PLAYLIST_SAVED = BC_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BC_ACTION_ERROR = BC_PREFIX + "broadcast.ERROR";
	/**
	 * Carries PlaylistStatus.name() of the status at the time of sending.
	 */
	private static final String BC_EXTRA_STATUS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS";
	private static final String BC_EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file that holds the status under IO_STATUS; readStatus opens it from any
	 * ContextWrapper, with no running service needed.
	 */
	private static final String IO_PREFS_FILENAME = "com.mivorio.dev842139.app982151.Audio540526.PlaylistManager";
	private static final String IO_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Once set, it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue
	 * empties. Only onHandleIntent and setCurrentPlaylist replace it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These hold the most recently created loader and expander, so cancel handling and onDestroy
	 * can reach work the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio540526_PlaylistManager() {
		super("Audio540526_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix() {
		return BC_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies the check only
	 * when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540526_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filepath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(IO_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(IO_STATUS)) {
			result = PlaylistStatus.valueOf(pref.getString(IO_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing or empty name
				// still ends with ERROR_LOADING persisted.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// If any of the three cancel sources is set, the loaded result is thrown away
					// and CANCELLED_LOADING is reported with the filename.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(BC_EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader ended cancelled.
							broadcastIntent.putExtra(BC_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// A missing ID defaults to 0, which is not a resource, so callers must supply
					// all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist updatedPlaylist;
					// When already cancelled, no expansion runs and only CANCELLED_EXPANDING is
					// reported.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						updatedPlaylist = null;
					} else {
						updatedPlaylist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// This check comes after expansion, so a cancel that lands during the build
					// discards even a successful result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (updatedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist, and runs before the static copy is
							// replaced.
							AudioService.onPlaylistExpanded(updatedPlaylist);

							if (updatedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist see the expanded playlist.
								setCurrentPlaylist(updatedPlaylist);
								broadcastIntent.putExtra(BC_EXTRA_PLAYLIST_ID, updatedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
							// before SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(updatedPlaylist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is the one writing the file and is left alone.
		// Otherwise a pending or running load is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once rather than waiting behind queued work. The super call still
			// queues the CANCEL intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service even if other intents are queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null for stale, cancelled, failed or missing files, and the status set here tells
	 * them apart. The local loadedPlaylist hides the static field, which onHandleIntent fills in.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
					// before now, age exceeds the limit, giving STALE. A timestamp in the future
					// makes age negative and is also treated as STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast and before the static
						// playlist is replaced.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Replaces playlistLoader with one wrapping the playlist. Success returns after broadcasting
	 * SAVED. A null playlist, a null or empty filename, or an IOException falls through to
	 * ERROR_SAVING, which carries the filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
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

	/**
	 * Returns null when the playlist or resources are null. Otherwise the new expander takes the
	 * original's id and title, copies its load policy, shuffle, repeat and owner class, and adds
	 * the four resource arrays as tracks.
	 */
	private Playlist expandPlaylist(Playlist playlist, final int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (playlistExpander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					playlistExpander.loadPolicy = playlist.loadPolicy;
					playlistExpander.shuffleMode = playlist.shuffleMode;
					playlistExpander.repeatMode = playlist.repeatMode;
					playlistExpander.ownerClassName = playlist.ownerClassName;
					expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	/**
	 * Reads the status field, so callers set the status first. The filename and id extras are left
	 * out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BC_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(BC_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field serves this instance and its broadcasts; the preferences copy serves readStatus in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(IO_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(IO_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefsEd = pref.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value; the worker thread absorbs the blocking.
				prefsEd.commit();
			}
		}
	}
}
