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
 * IntentService that loads, expands and saves one playlist request at a time on its worker thread.
 * Each status change is written to SharedPreferences so other components can read it through
 * readStatus, and each result is sent as a local broadcast.
 */
public class Audio540512_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev842139.app982151.Audio540512.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app982151.Audio540512.PlaylistManager.";
	private static final String CLASS_NAME = "Audio540512_PlaylistManager";

	// Intent actions for this Service
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent extras for this Service

	public static final String EXTRA_PREFIX = "com.mivorio.dev842139.app982151.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // required for ACTION_LOAD & ACTION_SAVE
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // in loaded, expanded and error broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // in error and not-loaded broadcasts

	// For use with ACTION_LOAD:
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // optional, default 24 hours

	// For use with ACTION_EXPAND:
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // optional, default false

	// Broadcasts related to changes in state
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Used to send broadcasts
	private LocalBroadcastManager broadcastManager;

	// Keep a reference to all playlist data in a static variable
	private static Playlist currentPlaylist;

	// The status of current operations:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used in loading to allow cancelling
	private volatile boolean cancelled;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	// Used in expanding to allow cancelling
	private volatile Playlist.PlaylistExpander expander;

	public Audio540512_PlaylistManager() {
		super(CLASS_NAME);
	}

	// build an intent that loads the named playlist regardless of its age
	static Intent createLoadIntent(Context context, String name) {
		final Intent intent = new Intent(Audio540512_PlaylistManager.ACTION_LOAD, null, context,
				Audio540512_PlaylistManager.class);
		
		intent.putExtra(Audio540512_PlaylistManager.EXTRA_FILENAME, name);
		// A max age of 0 makes loadPlaylist skip the age check, because any maxAge <= 0 means
		// unlimited.
		intent.putExtra(Audio540512_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	// return the currently loaded playlist
	static Playlist getCurrentPlaylist() {
		return Audio540512_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio540512_PlaylistManager.currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status;

		status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(Audio540512_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio540512_PlaylistManager.PREFS_KEY_STATUS)) {
			// Stored values come only from setStatus via name(). valueOf throws
			// IllegalArgumentException on an unknown name, so renaming an enum constant breaks a
			// value already stored.
			status = PlaylistStatus.valueOf(prefs.getString(Audio540512_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status;

		status = Audio540512_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status;

		status = Audio540512_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status;

		status = Audio540512_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for the save, so this status check is what keeps a
		// running save from being cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			// If we are merely loading a playlist, then tell loader to
			// stop.  Leave loader alone if saving.
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (this.expander != null &&
			(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a worker
	 * thread that runs independently from other application logic. So, if this
	 * code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio540512_PlaylistManager.EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(Audio540512_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename is reported as ERROR_LOADING.
				if (filename != null && !("".equals(filename))) {
					// A filename has been supplied, so try and load it
					Playlist playlist;

					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation may have been flagged from the main thread by onStartCommand
					// while loadPlaylist was running.
					if (this.cancelled == true
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							this.broadcastLoadedPlaylist(filename, playlist);
						} else {
							// There is no playlist to work with, so send message and quit
							final Intent i = new Intent();
							i.setAction(Audio540512_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(Audio540512_PlaylistManager.EXTRA_STATUS, this.status.name());

							if (filename != null) {
								i.putExtra(Audio540512_PlaylistManager.EXTRA_FILENAME, filename);
							}

							this.broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// Failure. No filename supplied
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist and verify it
				final Playlist oldPlaylist = Audio540512_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist == null) {
					// Failure. No current playlist
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					// The old id is kept so cancel and error broadcasts can name the playlist
					// being expanded.
					final String id = oldPlaylist.id;
					Playlist expandedPlaylist = null;

					final int filesResId = intent.getIntExtra(Audio540512_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio540512_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Audio540512_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio540512_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio540512_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean save = (("".equals(filename) == false) && (intent.getBooleanExtra(
							Audio540512_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (this.cancelled == true) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id,
								oldPlaylist.title);
							if (this.expander != null) {
								// All four resource IDs are required. getStringArray throws
								// Resources.NotFoundException for an ID that does not exist, such
								// as the default 0.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								this.expander.loadPolicy = oldPlaylist.loadPolicy;
								this.expander.shuffleMode = oldPlaylist.shuffleMode;
								this.expander.repeatMode = oldPlaylist.repeatMode;
								this.expander.ownerClassName = oldPlaylist.ownerClassName;
								expandedPlaylist = this.expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled from the main thread during addTracks().
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else {
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist before the broadcast makes
							// it the current one.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							this.broadcastExpandedPlaylist(id, expandedPlaylist);

							// Only try to save the playlist if it succeeded in expanding
							if (save) {
								// The expanded playlist is passed explicitly, so the save does not
								// depend on currentPlaylist.
								this.savePlaylist(expandedPlaylist, filename);
							}
						} else if (!cancelled) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, id);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio540512_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio540512_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever is current; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from a local file.
	 * 
	 * @param filename the filename of the playlist to load
	 * @param maxAge maximum number of milliseconds for which the playlist
	 * will still be considered valid. For unlimited, pass in 0
	 * @return the loaded Playlist, or null if it is stale, cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist;

		playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				final long timeNow = System.currentTimeMillis();

				// open the playlist file; throws if it does not exist
				this.loader.load(this, filename);

				if (this.loader.isCancelled() == false &&
					this.loader.hasFailed() == false) {
					// Example: with maxAge 86,400,000 and a file written 25 hours ago, age is
					// 90,000,000 and the result is STALE. A negative age, meaning a timestamp in
					// the future, is also STALE unless maxAge <= 0.
					final long age = timeNow - this.loader.timestamp;

					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = this.loader.getPlaylist(this);
						// FRESH is set for any accepted playlist, including when the age check is
						// skipped.
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field; onDestroy relies on the SAVING status to leave it
			// running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or an IOException, but not on the early return when the loader
		// is null.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the preference feeds readStatus in other
	 * components, so both must change together.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatusToPrefs(Audio540512_PlaylistManager.PREFS_KEY_STATUS, status);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(Audio540512_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(Audio540512_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist
			// get the new playlist.
			Audio540512_PlaylistManager.currentPlaylist = playlist;

			i.putExtra(Audio540512_PlaylistManager.EXTRA_FILENAME, filename);
			i.putExtra(Audio540512_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastExpandedPlaylist(String id, Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(Audio540512_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			// Remember the expanded playlist
			Audio540512_PlaylistManager.currentPlaylist = playlist;

			i.putExtra(Audio540512_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(Audio540512_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(Audio540512_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(Audio540512_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// The status sent is the current field value, so callers must call setStatus before
		// broadcastError.
		i.putExtra(Audio540512_PlaylistManager.EXTRA_STATUS, this.status.name());

		if (filename != null) {
			i.putExtra(Audio540512_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(Audio540512_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(i);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Cancel everything
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel is handled here on the main thread because onHandleIntent processes one
				// intent at a time and would reach this one only after the running load or expand.
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// Shut down now
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
