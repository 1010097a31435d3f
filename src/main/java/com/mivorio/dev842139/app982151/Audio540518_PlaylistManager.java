/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action and drives a
 * Playlist.PlaylistLoader or Playlist.PlaylistExpander. Each step records a PlaylistStatus both in
 * a field and in a private SharedPreferences file, so other components can poll it through the
 * static readers. Successful loads and expansions become the static current playlist, which later
 * expand and save requests work from; it must be set first by a load, an expansion or
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, so it can
 * flag the loader and expander while a queued request is still running.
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

public class Audio540518_PlaylistManager
extends IntentService
{
	/**
	 * Preferences file holding the single key "STATUS", written by saveStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app982151.Audio540518.PlaylistManager";

	/**
	 * onHandleIntent dispatches on these actions, except CANCEL, which takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; savePlaylist replaces playlistIo with a loader that writes.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, used for broadcast extras and by onDestroy; it starts as
	 * UNKNOWN in each new service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it survives this service stopping between requests; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist; // hold copy of object in memory


	public Audio540518_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio540518_PlaylistManager");
	}





	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
	 * string that names no constant, but setStatus only stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{ 		
			if (sharedPrefs.contains("STATUS"))
			{
				s = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;	
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes through to preferences with commit, so the status is readable elsewhere before the
	 * next step starts.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted status rather than the field, so they work without a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}





	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistIo != null)
			{
				if (playlistIo.isRunning() || playlistIo.isPending())
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}





	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches work that
		// onHandleIntent is still doing; the CANCEL intent is still queued afterward and reaches
		// the empty branch there.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistIo != null)
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// <editor-fold desc="ACTION_LOAD">
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default is 86,400,000 ms; loadPlaylist skips the age check
				// for zero or negative values.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 /* 24 hours */);
				// A null or empty filename is reported as ERROR_LOADING without trying a load.
				if ((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a load cancelled after the
					// file was read is still reported as CANCELLED_LOADING.
					if (cancelled ||
							((playlistIo != null) && (playlistIo.isCancelled())) || 
							((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// </editor-fold>

			// <editor-fold desc="ACTION_EXPAND">
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist pl = null;
				final String oldPlaylistId;
				pl = getCurrentPlaylist();
				if (pl != null)
				{
					// Kept so later error broadcasts can name the playlist being expanded.
					oldPlaylistId = pl.id;
					// A missing extra leaves an id of 0, which getStringArray cannot resolve, so
					// callers must supply all four ids.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this test,
					// but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,pl.id);
					}
					else if (pl != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Only id and title go to the constructor; load policy, shuffle and repeat
							// modes and owner class are copied below before building.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null)
							{
								// load tracks arrays and use expander to build new playlist
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.loadPolicy = pl.loadPolicy;
								expander.shuffleMode = pl.shuffleMode;
								expander.repeatMode = pl.repeatMode;
								expander.ownerClassName = pl.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand while addTracks runs, so
					// cancellation takes precedence over a built playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (playlist != null)
					{
						// Order matters: status EXPANDED, AudioService notified, then the
						// broadcast makes the playlist current, then the optional save. A failed
						// save moves status to ERROR_SAVING after EXPANDED was already broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist, which becomes current in
						// broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							broadcastPlaylistExpanded(playlist);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist,filename);   // saves and broadcasts result
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,oldPlaylistId); // expanding failure
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// </editor-fold>

			// <editor-fold desc="ACTION_SAVE">
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again. If there is no current playlist or no filename,
				// it ends in ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(),filename);
			}
			// </editor-fold>

			// <editor-fold desc="ACTION_CANCEL">
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
			// </editor-fold>

		}
	}

	/**
	 * Returns null when the loader reports cancelled or failed, when the file is stale, missing
	 * or unreadable. The status set here says which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo == null)
		{
			return null;
		}

		try
		{
			// The time is taken before load, so time spent reading does not count toward the age.
			final long now = System.currentTimeMillis();
			playlistIo.load(this,filename);
			// A cancel without a failure returns null and leaves status as LOADING, and
			// onHandleIntent then reports CANCELLED_LOADING.
			if (playlistIo.isCancelled() || playlistIo.hasFailed())
			{
				if (playlistIo.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: a timestamp 90,000 ms old with a 60,000 ms limit gives STALE, and so does a
			// timestamp in the future, since its age is negative.
			final long age = now - playlistIo.timestamp;
			if (maxAgeMillis > 0)
			{
				if ((age < 0) || (age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = playlistIo.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the load before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Only a successful save returns early; every other path falls through to ERROR_SAVING and an
	 * error broadcast naming the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistIo lets onDestroy see this loader, and onDestroy does not cancel
			// it while status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null)
			{
				return;
			}
			try
			{
				playlistIo.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}





	private void saveStatus(String name, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(name,value.name());
				// commit writes synchronously on the calling worker thread, unlike apply.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast actions are this prefix plus a suffix such as "broadcast.ERROR", so receivers must
	 * match the full string.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.";
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers that call getCurrentPlaylist
		// see the new one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancellation from a failure, since both use the
		// same ERROR action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}



	/**
	 * Builds an explicit ACTION_LOAD intent for startService, so the loaded file is accepted
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,
				null,	context,Audio540518_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
