/*
 * Runs playlist load, expand and save jobs as an IntentService, handling one queued intent at a
 * time on a worker thread and reporting each outcome through local broadcasts. Each job moves a
 * PlaylistStatus through stages that setStatus keeps in a field and also commits to shared
 * preferences, so the static status helpers can read progress without a service instance. A load
 * puts its result in the static currentPlaylist, which a later expand uses as its base and a save
 * writes out. A CANCEL intent takes effect at once in onStartCommand by flagging the running
 * loader and expander.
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

public class Audio540483_PlaylistManager extends IntentService {

	/**
	 * Names both the intent actions and the broadcasts, and is also the shared-preferences file
	 * name under which the status is kept.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app982151.Audio540483.PlaylistManager";

	// intent extras use a prefix without the module name
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app982151.PlaylistManager";

	// intent actions
	
	private static final String ACTION_PLAYLIST_MANAGER_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_PLAYLIST_MANAGER_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_PLAYLIST_MANAGER_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_PLAYLIST_MANAGER_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	// intent extras

	private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	/**
	 * Compared with the file age in milliseconds; 0 or less turns the staleness check off in
	 * loadPlaylist.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_MANAGER_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * Resource ids of four parallel string arrays used by an expand; an absent extra reads as 0.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	// broadcasts

	public static final String BROADCAST_PLAYLIST_MANAGER_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_MANAGER_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_MANAGER_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_MANAGER_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	
	/**
	 * Static, so it outlives each service instance and is shared with the package-level getter and
	 * setter; a successful load or expand replaces it before broadcasting.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; the load and expand branches check it before and after their
	 * work.
	 */
	private volatile boolean cancelled;

	public Audio540483_PlaylistManager() {
		super("Audio540483_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which skips the staleness check, unlike a load
	 * intent with no age extra, which falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audio540483_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMS) {

		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {

			try {
				// load the file and return if the loader was cancelled or failed

				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled loader returns null without touching the status, leaving LOADING for
				// onHandleIntent to turn into CANCELLED_LOADING; a failed one records
				// ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				else {
					// now was taken before load() ran, so the time spent loading does not add to
					// the age.
					final long fileAgeMS = now - loader.timestamp;

					// A timestamp in the future also counts as stale. Example: with maxAgeMS
					// 86,400,000 and a file saved 90,000,000 ms ago, fileAgeMS exceeds the limit,
					// so STALE is set and null is returned.
					if ((maxAgeMS > 0) && ((fileAgeMS < 0) || (fileAgeMS > maxAgeMS))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist and broadcasts
				// LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e) {
				// Caught ahead of the general IOException, of which it is a subclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, so it works from any component holding a
	 * ContextWrapper; with no stored value it reports UNKNOWN. A stored string that is not an enum
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

		if (sharedPrefs != null) {

			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Includes the trailing dot, so it is the common start of every action and broadcast name
	 * built from ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each ends in ERROR_SAVING plus
	 * an error broadcast; only a save that returns normally sets SAVED and broadcasts the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean save_failed = true;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it, though onDestroy does not mark it
			// cancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					save_failed = false;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
			
		if (save_failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);		
		}
	}
	
	/**
	 * The field feeds broadcasts and onDestroy; the persisted copy feeds the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);		
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);

	}

	/**
	 * commit() writes synchronously, so the value is stored before the job takes its next step.
	 */
	private void persistStatus(String key, PlaylistStatus value) {

		final SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

		if (sharedPrefs != null) {

			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status rides along as the STATUS extra, letting one ERROR broadcast cover failed
	 * or cancelled loads, expands and saves; null arguments are left out.
	 */
	private void broadcastError(String filename, String playlist_id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		}
		
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist_id);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus current_status = readStatus(contextWrapper);

		return (current_status == PlaylistStatus.LOADING) || (current_status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus current_status = readStatus(contextWrapper);

		return (current_status == PlaylistStatus.SAVING) || (current_status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Created here because every broadcast helper uses it, and onHandleIntent runs only after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader is marked cancelled only when no save is under way; the expander is cancelled
		// in either case.
		if (status != PlaylistStatus.SAVING) {

			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
				
					// LOADING is committed before the filename is checked, so a bad request still
					// moves from LOADING to ERROR_LOADING.
					setStatus(PlaylistStatus.LOADING);

					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
					// A missing extra means 1440 × 60 × 1000 = 86,400,000 ms.
					long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 1440 * 60 * 1000); // default of 24 hours

					if ((filename != null) && !"".equals(filename)) {

						final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

						// Any of the three cancellation signals turns the outcome into
						// CANCELLED_LOADING, even if a playlist was loaded.
						if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
							
							if (playlist != null) {
								if (playlist != null) {

									// Broadcast a notification that the playlist has been loaded

									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Stored before sending, so a receiver calling
									// getCurrentPlaylist sees the new playlist.
									setCurrentPlaylist(playlist);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);

									broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
							else {
								// Broadcast a notification that a playlist has NOT been loaded

								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status explains why loading stopped: STALE, NOT_FOUND or
								// ERROR_LOADING.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);	
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);	
					}
				}
				else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {

					setStatus(PlaylistStatus.EXPANDING);
					
					// Expansion builds on the playlist left by an earlier load or
					// setCurrentPlaylist; without one it ends in ERROR_EXPANDING with neither id
					// nor filename.
					final Playlist load_playlist = getCurrentPlaylist();
					
					if (load_playlist != null) {
						
						final String load_playlist_id = load_playlist.id;
						final int files_res_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
						final int titles_res_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
						final int descriptions_res_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
						final int track_types_res_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
						// A null filename passes the empty-string test, so with the flag set
						// savePlaylist still runs and reports ERROR_SAVING.
						final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
						Playlist playlist = null;
						
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, load_playlist_id);	
						}
						else {
						
							if (load_playlist != null) {
							final Resources resources = getResources();
							
							if (resources != null) {
								
								// The expander takes the loaded playlist's id and title, and the
								// lines below copy its load policy, shuffle, repeat and owner
								// class name, so the expanded playlist carries them over.
								expander = new Playlist.PlaylistExpander(load_playlist.id, load_playlist.title);
								
								if (expander != null) {
									// An id left at its default of 0 names no resource.
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] descriptions = resources.getStringArray(descriptions_res_id);
									final String[] track_types = resources.getStringArray(track_types_res_id);

									expander.loadPolicy = load_playlist.loadPolicy;
									expander.shuffleMode = load_playlist.shuffleMode;
									expander.repeatMode = load_playlist.repeatMode;
									expander.ownerClassName = load_playlist.ownerClassName;
									
									playlist = expander.addTracks(files, titles, descriptions, track_types).build();									
								}

							}
							}
						}
						
						// When the cancelled flag was set before expanding, playlist stays null
						// and the !cancelled test keeps ERROR_EXPANDING from overwriting
						// CANCELLED_EXPANDING.
						if ((expander == null) || !expander.isCancelled()) {
						
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(playlist);
								
								if (playlist != null) {
		
									// Broadcast a notification that the playlist has been expanded
		
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									setCurrentPlaylist(playlist);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
		
									broadcastManager.sendBroadcast(broadcastIntent);
								}
								
								// The save runs on this same worker thread, after the EXPANDED
								// broadcast.
								if (save_after_expanding) {
									savePlaylist(playlist, filename);
								}
							}
							else if (!cancelled) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);	
								broadcastError(null, load_playlist_id);	
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
							broadcastError(null, load_playlist_id);				
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, null);				
					}
			}
			else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {

				// Saves whatever currentPlaylist holds under the intent's filename; savePlaylist
				// reports a null playlist or filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while the worker is busy instead of
	 * waiting in the queue. The intent is still passed to super, which queues it, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {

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

		return super.onStartCommand(intent, flags, startId);
	}

}
