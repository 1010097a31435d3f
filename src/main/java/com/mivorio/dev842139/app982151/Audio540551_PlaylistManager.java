/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: load
 * goes through loadPlaylist, expand builds a new playlist from four resource string arrays with an
 * expander, and save goes through savePlaylist. Every status change passes through setStatus,
 * which keeps it in a field and also writes it to shared preferences so the static readStatus
 * helpers can answer without this instance. The loaded or expanded playlist lives in a static
 * field that outlives the service. Cancel requests are caught in onStartCommand on the main
 * thread, so they can reach a job already running.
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

public class Audio540551_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a dot, which readStatus and saveStatus strip off to form the preference
	 * file name.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev842139.app982151.Audio540551.PlaylistManager."; }
	
	// Extras are keyed without the audio item part of the action prefix
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app982151.PlaylistManager.extra.";
	
	/**
	 * Static so it survives the service stopping when its queue empties; set after a successful
	 * load or expansion or by setCurrentPlaylist, and read by the expand and save jobs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared on this instance; a new service instance starts
	 * with it false.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	//
	// Constructor
	//
	public Audio540551_PlaylistManager() {
		super("Audio540551_PlaylistManager");
	}
	
	//
	// Static Methods
	//
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;	
		
		SharedPreferences sp = context.getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio540551_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. If the extra is absent,
		// the default is a day.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 
				(long)0);
		
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//
	// IntentService Methods and Overrides
	//
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, which is why a cancel can stop
		// a job in progress; the cancel intent is still passed to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		Playlist resultPlaylist = null;
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + 
					"FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + 
					"MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename is reported as ERROR_LOADING before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			resultPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Any of the three signals counts, including an expander left from an earlier expand
			// job on this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (resultPlaylist != null) {
					if (resultPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so a receiver
						// calling getCurrentPlaylist sees the new one.
						currentPlaylist = resultPlaylist;
						loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", 
								filename);
						loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", 
								resultPlaylist.id);
						
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// A null result without cancellation carries its reason in the status set by
					// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The expansion starts from a snapshot of the static playlist; with none, the job ends
			// as ERROR_EXPANDING with neither filename nor id in the broadcast.
			Playlist existingPlaylist = currentPlaylist;
			String playlistId = null;
			if (existingPlaylist != null) {
				playlistId = existingPlaylist.id;
				// All four resource ids must be supplied; an absent extra yields 0, which is not a
				// valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + 
						"FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + 
						"TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + 
						"DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + 
						"TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + 
						"FILENAME");
				// An empty filename turns off the save; a null one with the flag set still passes,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveOnCompletion = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_PREFIX + 
						"SAVE_AFTER_EXPANDING", false);
				
				// A cancel that arrived before this job started skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
				} else {
					if (existingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander is made per job and kept in the field so
							// onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(existingPlaylist.id,
									existingPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander takes its load policy, modes and owner class from
								// the playlist being expanded.
								expander.loadPolicy = existingPlaylist.loadPolicy;
								expander.shuffleMode = existingPlaylist.shuffleMode;
								expander.repeatMode = existingPlaylist.repeatMode;
								expander.ownerClassName = existingPlaylist.ownerClassName;
								resultPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				
				// addTracks may have been cancelled partway through from onStartCommand or
				// onDestroy.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told of the expansion before the broadcast goes out.
						AudioService.onPlaylistExpanded(resultPlaylist);
						
						if (resultPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = resultPlaylist;
							expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", 
									resultPlaylist.id);
							
							broadcaster.sendBroadcast(expandedIntent);
						}
						
						// Saving reuses the FILENAME extra, so the stored status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveOnCompletion) {
							savePlaylist(resultPlaylist, intent.getStringExtra(
									EXTRA_PREFIX + "FILENAME"));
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
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_PREFIX + 
					"FILENAME");
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			//
			// Handled in onStartCommand
			//
		}
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not cut off; the
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning()
					|| loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning()
				|| expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	//
	// Instance Methods
	//
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Each load gets its own loader, stored in the field so cancellation from the main thread
		// can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// The time is taken before loading, so the time spent loading is not counted
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing status; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long playlistAge = currentTime - loader.timestamp;
				// An age below zero means the timestamp is later than the load start, and it counts
				// as stale too. For example, with maxAge 86400000, an age of 90000000 is stale.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || 
						playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// AudioService is told only about loads that passed the staleness check.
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
		} else {
			return null;
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field now refers to a loader wrapping the playlist for writing, replacing any
		// earlier load loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
						
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts, while the stored copy serves readStatus
	 * callers outside this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null) {
				spEdit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call after it
				// returns sees the new value.
				spEdit.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		
		broadcaster.sendBroadcast(savedIntent);
	}
	
	/**
	 * STATUS comes from the field, so callers set the status first; filename and playlist id are
	 * added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", 
					playlistId);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}
}
