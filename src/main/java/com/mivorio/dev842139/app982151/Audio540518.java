/*
 * Shows an audio playlist in a RecyclerView under a transport bar and drives playback through a
 * bound AudioService, reacting to its local broadcasts only when isPlayingThisPlaylist holds. The
 * playlist is built straight from resource arrays or, when expandable, loaded, expanded and saved
 * by Audio540518_PlaylistManager, which hands it over through a static slot and answers with
 * broadcasts. onStart binds the player and registers three receivers; onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes persist in a named preferences file, list position in
 * activity preferences. Row context menus open track info dialogs, sharing, cache actions and
 * ringtone setting behind permission prompts.
 */
package com.mivorio.dev842139.app982151;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own transport buttons and to row clicks and context-menu requests from
 * PlaylistAdapter, which refreshPlaylistView constructs with this activity.
 */
public class Audio540518 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached under the key "material".
     */
    private static NavigationHelper reachabilityChecker = new NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from the activity_000_classes string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Common properties
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540518_activity_title);
    }

    /**
     * Builds the analytics event name from the activity type: "Audio".toLowerCase() gives "audio",
     * so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
     * it only when null, and onStop unregisters it and clears the field, so a stop and start cycle
     * never registers it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache synchronization task to clean up the state of
     * the cache service, notably in the case of lost files.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Runs the reconciliation off the UI thread and returns a Boolean saying whether any cache
     * entry was changed; onPostExecute then redraws the list. The activity field must be assigned
     * before execute, since doInBackground dereferences it without a check, and onStop cancels the
     * task, which the loops check between items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back-reference to the activity whose playlist, player and cache service are read and
         * updated by the pass.
         */
        Audio540518 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false unless some entry's flag or status is written; the value decides whether
            // the list is redrawn.
            boolean atLeastOneChange = false;
            // Both the page playlist and the bound cache service are needed; without either the
            // pass does nothing and reports no change.
            boolean cacheSyncNeeded = activity.playlist != null && activity.cacheService != null;
            if (cacheSyncNeeded) {
                // The network policy is read once per run, so every item in this pass is judged
                // under the same policy even if it changes mid-loop.
                boolean networkAllowsCache = NetworkPolicy.allowsCache();
                boolean networkAllowsDownload = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    // When the player holds another playlist, a placeholder from AudioItem.empty
                    // stands in for the current item; isCurrentItem is only acted on together with
                    // isCurrentPlaylist, so no row of this page is then treated as playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop stops
                    // the pass between items rather than mid-update.
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Pinned entries are checked first: if the network policy forbids
                                // using the cache or the cached file is gone, the flag is cleared.
                                // A pinned entry never reaches the DOWNLOADED branch below.
                                if (cacheItem.pinned) {
                                    boolean okToUse = networkAllowsCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!okToUse) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        atLeastOneChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToUse = networkAllowsCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (okToUse) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    atLeastOneChange = true;
                                }

                                // Queued entries are started only when the policy allows downloads
                                // and the item is cacheable and not a live stream; queued live
                                // streams stay queued.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (networkAllowsDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // PLAYING or STREAMING is only right for the player's current
                                    // item of this playlist; any other entry in those states is
                                    // marked STOPPED.
                                    if (!(isCurrentPlaylist && isCurrentItem)) {
                                        // Item should not be in this state
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        atLeastOneChange = true;
                                    }
                                }
                            }

                            // The current item's status is then taken from the live player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
                            // player leaves the status as set above. This runs for tracked and
                            // untracked URIs alike.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    atLeastOneChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    atLeastOneChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not playing anything, so just check whether remaining files are still there
                    int tracks = activity.playlist.size();
                    // Without a player there is no current item, so only the pinned and downloaded
                    // checks run; queued and playing states are left alone.
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean okToUse = networkAllowsCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!okToUse) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        atLeastOneChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToUse = networkAllowsCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (okToUse) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    atLeastOneChange = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Returned boxed as Boolean because the raw AsyncTask signature uses Object;
            // onPostExecute casts it back.
            return atLeastOneChange;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean atLeastOneChange = (Boolean) result;
            // A cancelled task does not touch the views, and the redraw is skipped when nothing
            // changed or the list view is gone.
            if (!isCancelled() && atLeastOneChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Obtained in onCreate; onStart and onStop register and unregister the three receivers through
     * it, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Gates for the per-row context menu: onCreateContextMenu adds an entry only when its flag is
     * set, and onContextItemSelected checks the same flag before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Holds the context-menu group id (1, 2 or 3), not a RingtoneManager type, while permission
     * dialogs or the settings screen are open; -1 means nothing is pending. It doubles as the
     * permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index of the track waiting for a ringtone permission; -1 means none.
     * onRequestPermissionsResult reads it to start the service and then clears both pending
     * fields.
     */
    private int pendingTrackIndex = -1;

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app982151.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the playlist it published
     * in its static slot, NOT_LOADED falls back to expanding from resources, and ERROR with
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service follows this page
                // when it has no playlist or holds one matching the old page playlist, and only
                // then is it switched to the loaded one.
                boolean serviceFollowsPage = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap because currentRepeatMode and currentShuffleMode
                // can fall back to the page playlist's own fields; the loaded playlist is then
                // given the user's modes instead of whatever it was saved with.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio540518_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the player's current track and state into the new playlist; this
                    // must follow the field assignment because synchronizePlaylistState compares
                    // the service playlist with the playlist field.
                    synchronizePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Saves right away so the stored file holds the modes just applied; the
                    // manager reads the playlist from the static slot that savePlaylist fills.
                    savePlaylist();
                    if (serviceFollowsPage) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A player that was paused on this playlist restarts the blinking time, since
                    // updatePlaybackUi does not start the blinker.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is expanded from resources;
                // expandPlaylist also shows the refresh spinner that the EXPANDED or ERROR reply
                // stops.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without savePlaylist, because expandPlaylist
                // asks the manager to save after expanding, and without updatePlaybackUi.
                boolean serviceFollowsPage = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Audio540518_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (serviceFollowsPage) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when no expanded playlist was published, so it
                // cannot stay spinning after a failed hand-over.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects player broadcasts in the transport bar: state changes, position ticks, now-playing
     * text and errors. Every broadcast is dropped when the player is on a different playlist, so
     * another page's playback is not shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // If we're not supposed to pay attention to this playlist, bail now
                return;
            }

            // The STATE extra must be present and name a PlayerState constant; valueOf throws on
            // anything else.
            if ("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Playing refreshes the whole bar, which also restarts the once-a-second
                    // progress poll, shows pause and keeps the time steadily visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and makes the current time blink until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Stopped zeroes the seek bar and time. The title is cleared unless it shows
                    // the no-track text, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // Leave end-of-stream message in status text area
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track title and the pause button at once and rewinds
                    // the bar to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // player; this relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0; the value is in the same unit as the
                    // seek bar range that updatePlaybackUi sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app982151.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track message. When the player has stopped
                // and something other than that message is shown, the title is cleared instead;
                // for example a stopped player sending a track name leaves the title blank.
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Service is stopped -- clear the status text
                    newStatusText = "";
                }
                setTrackTitle(newStatusText);
            } else if (!"com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app982151.broadcast.ERROR".equals(action)) {
                final String errMsg = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Applies the mode to the player, the page playlist and the indicator, then stores it under
     * REPEAT_MODE; commit writes synchronously, so the next read sees the new value. A null or
     * empty toastMsg shows nothing, which the menu paths rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY, newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created on the UI thread with the activity, so runnables posted from metadata callbacks run
     * on that thread and may touch views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy; it is not
     * cleared on disconnect, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set only through cacheConnection; context-menu cache actions fall back to service intents
     * while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheServiceBinding;
    private int displayRotation = -1;
    private boolean cacheBound;

    /**
     * Row to play once both playlist and player are ready, taken from the AutoPlayTrack launch
     * extra on a fresh start; -1 means none. refreshPlaylistView or onServiceConnected consumes
     * it, whichever first finds both present.
     */
    private int autoPlayTrack = -1;

    /**
     * Keys in the per-activity preferences from getPreferences: scroll index, player state and
     * current track, written by saveListPosition.
     */
    final private String LISTINDEX_KEY  = "listIndex";
    final private String PLAYER_STATE_KEY = "playerState";
    final private String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys in the named preferences file returned by getActivityPreferences; the values stored are
     * enum constant names.
     */
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";

    /**
     * Ids for the framework's managed dialogs: showDialog builds each once via onCreateDialog and
     * refreshes it through onPrepareDialog on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the ringtone
     * flow when it sees it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Private preferences file holding the repeat and shuffle modes; every call opens the same
     * file name, so the modes outlive this activity instance.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app982151.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the page playlist, then the player, then OFF.
     * getSavedRepeatMode yields OFF for a missing key and is only null without a preferences
     * object, so the fallbacks run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode, ending in SEQUENTIAL: with a preferences file present the
     * stored name or SEQUENTIAL is returned and the playlist and player are not consulted.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key reads as OFF; a stored string that is not a RepeatMode constant name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeString = prefs.getString(REPEAT_MODE_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored name must match a ShuffleMode constant or
     * valueOf throws.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeString = prefs.getString(PLAYLIST_MODE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListPosition, or to the top when none
     * was saved; called after each adapter set-up or playlist swap.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int startIndex = prefs.getInt(LISTINDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startIndex);
            }
        }
    }

    /**
     * Turning shuffle on reorders the page playlist, and the player's playlist too unless sameAs
     * reports it is the page's playlist, so one object is not shuffled twice. Turning it off only
     * sets the mode fields. The choice is then shown, stored under PLAYLIST_MODE and optionally
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMsg) {
        if (this.playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist currentActivityPlaylist = this.playlist;
                boolean matches = currentActivityPlaylist != null
                        ? svcPlaylist.sameAs(currentActivityPlaylist)
                        : false;
                if (!matches) {
                    // Shuffle the service playlist independently of the Activity's.
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY, newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Records the first fully visible row; RecyclerView.NO_POSITION, returned when no row is fully
     * visible, is stored as 0. The player state and current index are saved too when a playlist
     * exists. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * matches decides whether the player's playlist is this page's; both references must be
     * present, so before binding or before the playlist loads the answer is false.
     */
    private boolean isPlayingThisPlaylist() {
        // If our service is playing a different playlist than ours, don't show playback update
        // as though we are playing.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * -1 means the app name resource has not yet been read from AppInfo.
     */
    int appNameRes = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Found in onCreate without a null check; many methods call recyclerView.getAdapter directly
     * and rely on it being set.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, kept only when refreshNeeded was true at menu creation; null
     * before the menu exists, which is why spinner requests are deferred through
     * progressStartPending.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean shareOptionEnabled = true;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * True when the track resources describe a playlist the manager must expand; it switches
     * loading in onCreate, saving in onStop and re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean timeVisible = false;

    /**
     * When true, track 0 is played once the playlist and player are both ready; onCreate resets it
     * to false.
     */
    private boolean pendingAutoPlay;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; compared with the
     * no-track string to decide whether a new title may replace it, and saved across recreation.
     */
    private String statusText;
    private SeekBar seekBar;

    /**
     * Both colors start equal; applyToolbarColors replaces them, deriving the inactive one from
     * the active one through the toolbar theme.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * Each tick flips the current-time view between visible and invisible, so the time blinks
     * while paused. stopTimeBlink makes it visible again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the time and the second shows it, so
                // the view alternates on each tick.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the player's position into the seek bar and time text, then reposts itself after 1000
     * ms only while playing, so polling ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int milliPos = audioService.getPosition();
                    if (milliPos != -1) {
                        seekBar.setProgress(milliPos);
                        setCurrentTimeText(TimeFormatter.format(milliPos));
                    } else {
                        seekBar.setProgress(milliPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Schedule task again to update the seek bar position again after a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder carries a reference to the service object; get may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the transport controls now that we're bound to the service
            updatePlaybackUi();

            if (audioService != null) {
                // If reconnecting finds this playlist paused, the time resumes blinking;
                // updatePlaybackUi does not start the blinker itself.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if (playerState == AudioService.PlayerState.Paused) {
                        // Start current time blinking
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty player gets this page's playlist without starting; a matching one
                // replaces the page's instance, so page and player share one object and its
                // current index; a player on a different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist: hand it the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Same logical playlist: use the service's instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);

                    // Update view with any changes from service
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit launch track wins over pendingAutoPlay; both are cleared so the play
                // happens once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn from the stored or derived modes after each connect, whether
            // or not a service reference was obtained.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // Same binder pattern as the player; cacheService is dereferenced right after, so the
            // reference must be live here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // setCurrentItem receives the shared file name before loadAndMerge reads this page's
            // own cache file, and the two calls keep that order.
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audio540518_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            // The binding object is dropped together with the connection.
            cacheServiceBinding = null;
        }
    };

    /**
     * Records the text in statusText first, so it survives even when the title view is not yet
     * inflated; the view is looked up lazily because onStop and playTrack clear the cached
     * reference.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Zeroes the bar and time text; the bar is looked up again when onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Only acts when the time view has been found, and then both stops the ticks and forces the
     * time visible, since the blinker may have left it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause shows only when playing and the player is on this page's playlist, so another
        // page's playback leaves this bar showing play.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk; any missing piece reads as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the player onto newPlaylist while keeping its current track. Both callers assign the
     * playlist field to newPlaylist first, so the sameAs test asks whether the player already
     * holds this exact playlist. If it holds a different playlist that does not match, nothing
     * changes; otherwise the current index is carried over and the player state copied.
     */
    private void synchronizePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the player's
                    // current item; otherwise that item is searched in newPlaylist, first as an
                    // item and then by its URI. Example: service index 3 holds a different item
                    // than the one playing, which sits at 5 in newPlaylist, so index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When isValidIndex rejects the index, newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when no track had to be moved.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the player had no playlist; startIndex is reset to 0 each time the
            // player is given a playlist here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested turns true when
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Asks the manager service to read the saved JSON playlist if it is no older than
     * maxSavedAgeMillis; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxSavedAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.action.LOAD", null,
                this, Audio540518_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME",
                "Audio540518_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxSavedAgeMillis);
        startService(intent);
    }

    /**
     * Sends the save request without waiting; completion is reported by PLAYLIST_SAVED, which
     * needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.action.SAVE", null,
                this, Audio540518_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME",
                "Audio540518_playlist.json");
        // Make the playlist available to the manager before it saves.
        Audio540518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist built from an expander with the page's id, modes and owner class but no
     * resources into the manager's static slot, then asks the manager to fill it from the four
     * track resource arrays and save the result. The application context builds the intent, and
     * the spinner starts once the request is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540518_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio540518/playlist_4";
        playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio540518_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540518_track_files);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540518_track_titles);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540518_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540518_track_types);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME",
                "Audio540518_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls hand it the new playlist instead of replacing
        // it.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540518);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling is restored on every refresh, including after a reload from the manager.
        restoreListPosition();

        // Auto-play needs both the playlist and the player; without the player it waits for
        // onServiceConnected, which checks the same fields.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Start playback if nothing plays, or if a different playlist is paused
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so the launch track is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                // Without a requested track, track 0 plays only when pendingAutoPlay is set.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Shows the progress view in the refresh item; if the menu is not built yet, the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Removes the progress view and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540518_activity_title);

        // The transport bar lives in a ViewStub that is inflated here, so the button lookups below
        // must follow this block.
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated bar keeps the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);
            View controlBar = controlStub.inflate();
            if (controlBar == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }
        final ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        // No null check: the layout must contain the recycler. Fixed size tells RecyclerView that
        // adapter content changes do not alter the list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; -1 marks it as not yet resolved.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Retrieve any saved state
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state, status text and spinner flags after recreation. A
        // saved trackInfoItem means a lookup was in progress, so gettingTrackInfo becomes true.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadUri = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            this.trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_AUDIO_ITEM_KEY);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1,
        // so a rotation does not restart playback.
        if (launchIntent != null && savedInstanceState == null) {
            final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
            autoPlayTrack = launchIntent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            final String NOTIFICATION_INTENT_EXTRA = "fromNotification";
            launchIntent.getBooleanExtra(NOTIFICATION_INTENT_EXTRA, false);
        }
        pendingAutoPlay = false;
        // While the manager is busy no new request is sent; its broadcast will deliver the result.
        // On a fresh start the flags are recomputed from the resources, after recreation they come
        // from the bundle.
        if (Audio540518_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540518_track_types,
                        R.array.Audio540518_track_files);
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio540518_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540518_track_types,
                    R.array.Audio540518_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted; while track info is shown or being fetched, 0 is passed instead.
                long maxAgeMillisForLoading = 24 * 60 * 60 * 1000L;  // 24 hours
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillisForLoading = 0;
                }
                loadPlaylist(maxAgeMillisForLoading);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio540518/playlist_4";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(
                        this,
                        R.array.Audio540518_track_files,
                        R.array.Audio540518_track_titles,
                        R.array.Audio540518_track_descriptions,
                        R.array.Audio540518_track_types);
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // When no display is returned, displayRotation stays at -1.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take colors from the toolbar theme until a palette swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * One Toast is reused and its text replaced, so rapid mode changes update a single message
     * instead of queuing several; null or empty text shows nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is refreshed on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; BIND_AUTO_CREATE creates the player service if it is not running.
        // The START action and PLAYER_TYPE 0 travel in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev842139.app982151.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, which onStop restores after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app982151.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev842139.app982151.Audio540518.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Redraws the bar at once from whatever state is known; the connection callback redraws
        // again when the player arrives.
        updatePlaybackUi();
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // -1 means no swatch; the control bar then keeps its background and only the icon colors
        // are reapplied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * A text color of -1 means the theme decides: the control color of the toolbar theme becomes
     * the active color. The inactive color starts equal to it and is dimmed through the theme when
     * one resolves. Play, pause, previous, next and the texts use the active color; shuffle and
     * repeat start inactive until their indicators are updated.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIconColor = toolbarTextColor = ThemeUtils.getControlColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.activeIconColor = toolbarTextColor;
        }
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, theme), activeIconColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on each call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only this page's playback drives the bar; otherwise the else branch shows an empty,
            // disabled state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing is shown, the no-track text is
                    // shown, or the view reference was cleared, as playTrack does to force a fresh
                    // title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Set status text if it is empty or is showing no-track message.
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    String currentTimeText = "0:00";
                    // -1 means the player has no position yet; the bar then sits at 0 and the time
                    // reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTimeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    int playDuration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (playDuration != -1) {
                        totalTimeText = TimeFormatter.format(playDuration);
                    }
                    setTotalTimeText(totalTimeText);

                    // Starts the one-second poll; progressUpdater keeps itself going while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);  // Update progress once a second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each redraw, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                            {
                                // Programmatic progress updates have fromUser false and are
                                // ignored, so the poll does not seek the player.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        // Do not allow seek position to change for a non-playing playlist.
                                        audioService.seekTo(position);
                                    }
                                    // Update current position display
                                    setCurrentTimeText(TimeFormatter.format(position));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // audioService is non-null here because of the enclosing check.
                updatePlayPauseVisibility(audioService.isPlaying());

            } else {
                // No active service. Display empty playback state.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are redrawn so no playing marker remains.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Reused by showToast and created on first use.
     */
    private Toast toast = null;
    /**
     * Looked up lazily by onCreate and updatePlayPauseVisibility.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Starts as STREAM and is replaced from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Moves the page playlist to the index, then starts the player on it through a service intent
     * carrying TRACK_INDEX. Nothing is sent when the adapter has no item at that index or no
     * player reference exists. If the player is known but the binding has dropped, the same intent
     * is used to bind again; otherwise the bar is redrawn at once.
     */
    private void playTrack(int currentIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(currentIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPendingPlay(false);
                final String SERVICE_START_ACTION = audioService.getPlayAction();
                Intent intent = new Intent(SERVICE_START_ACTION, null, this, audioService.getClass());
                final String TRACK_INDEX_EXTRA = "com.mivorio.dev842139.app982151.extra.TRACK_INDEX";
                intent.putExtra(TRACK_INDEX_EXTRA, currentIndex);
                startService(intent);

                // Clearing the cached view makes updatePlaybackUi treat the title as empty and
                // show the new track's title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when refreshing is offered; a spinner requested earlier is
        // shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the sub-menu entry matching the current shuffle mode: SEQUENTIAL checks
                // off, anything else checks on.
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop the playback service
                if (audioService != null) {
                    // Stop goes to the player as a service intent carrying its own stop action.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition returns to the same
                // rows when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a loaded playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text: the player's title, when it has one other than the no-track text,
                // wrapped in listening_to, plus a space and the current item's URI. Without a
                // track the page playlist's current item is used; if the text is still empty, the
                // app name fills listening_to.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // Fall back to current playlist
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            nowPlayingText = getNowPlayingText(currentTrack);
                        }
                    }
                }
                if (nowPlayingText.length() == 0) {
                    String brand_name = AppInfo.getAppName(this, appNameRes);
                    nowPlayingText = getString(R.string.listening_to, brand_name);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track, or toasts when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id; the framework keeps the dialog until removeDialog, and
        // onPrepareDialog fills it on each show.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Either way of closing clears showingTrackInfo, so onPrepareDialog
                            // and the saved state stop treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case PROGRESS_DIALOG:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the dialog, so the next showDialog builds a fresh one and starts a new lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Texts shown by the track info dialog; kept as fields so they can be saved and the dialog
     * rebuilt after recreation.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied after the
     * dialog lays out.
     */
    int trackInfoScrollY;
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_AUDIO_ITEM_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Item whose info is being fetched; non-null while a lookup is pending and saved in the bundle
     * so a recreated activity knows one was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    MetadataTask trackInfoTask;

    /**
     * For TRACK_INFO_DIALOG it fills the view from the trackInfo fields; for PROGRESS_DIALOG it
     * starts the lookup for trackInfoItem, so each show of the progress dialog starts one task.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Set track info display.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText;
                View headingView;
                View lineView;
                // The title row always shows, falling back to track_has_no_title when the title is
                // null or empty.
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    String titleVal = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    trackInfoText.setText(titleVal);
                }
                // Artist, album, year, status and description each hide their heading, divider
                // line and text together when the value is null or empty, and show all three
                // otherwise.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after the
                        // dialog has laid out its content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Get and display track info.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams get server status rather than tags, but a URI whose status page
                // failed last time is not retried; it opens the dialog with an empty status.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewUri(audioItem.uri)) {
                        // Live stream, get Shoutcast info
                        trackInfoItem = audioItem;
                        // A failed status page is remembered in lastBadUri by the listener's onError.
                        Audio540518_StreamStatusListener callback = new Audio540518_StreamStatusListener(this, audioItem);
                        AudioLoadCallbacks shoutcastTask = new AudioLoadCallbacks(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    // The tags arrive in the callback, which shows them with the item's title and
                    // description.
                    Audio540518_TrackInfoCallback callbacks = new Audio540518_TrackInfoCallback(this, audioItem);

                    // Assets open as file descriptors; a playlist folder, when set, is prefixed,
                    // so folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                        trackInfoTask = assetTask;
                        // Open and use asset descriptor.
                        try {
                            String assetName = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // A playlist still loading gives no folder.
                            String basePath = playlist != null ? playlist.folder : null;
                            if (basePath != null && !"".equals(basePath)) {
                                assetName = basePath + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the lookup and still opens the dialog, with
                            // blank tag fields, through the UI handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                // Show the dialog with blank information.
                                uiHandler.post(new Audio540518_ItemInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other items are read from their URI by a local metadata task.
                        LocalMetadataTask localTask = new LocalMetadataTask(callbacks);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to describe, so the progress dialog is closed with a toast.
                if (uiHandler != null) {
                    uiHandler.post(new Audio540518_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * True while the info dialog should be open; set by showTrackInfo, cleared by OK or cancel,
     * and saved so recreation restores its contents.
     */
    boolean showingTrackInfo;

    /**
     * True for a non-null URI other than the last one whose status page failed.
     */
    private boolean isNewUri(String uri) {
        boolean newHtml = uri != null
                && !uri.equals(lastBadUri);
        return newHtml;
    }

    /**
     * Clears the lookup state at once, then on the UI thread closes the progress dialog, fills the
     * trackInfo fields and shows the info dialog. With a stream status the title gains the song
     * line and the status text lists online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus status) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            final AudioItem item = audioItem;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String title;
                    final StreamStatus streamStatus = status;
                    String infoString;
                    if (streamStatus != null && streamStatus != StreamStatus.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        title = streamStatus.getSongTitle().length() > 0
                                ? item.title + crlf + crlf + streamStatus.getSongTitle()
                                : item.title;
                        // An online value of 0 reads as offline; any other value reads as online.
                        int onlineResId = streamStatus.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        infoString = getString(onlineResId) + crlf
                                + getString(R.string.metadata_current_listeners,
                                    streamStatus.currentListeners, streamStatus.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners,
                                    streamStatus.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners,
                                    streamStatus.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate,
                                    streamStatus.bitrate);
                    } else {
                        // No status info; show basic info.
                        title = item.title;
                        infoString = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = infoString;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track info lookup.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the track info dialog so that it opens at the top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row index and its group id the action, which is how
     * onContextItemSelected recovers both. An invalid index adds nothing.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(TRACK_INFO_MENU_ITEM_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneMenuEnabled) {
                    // The ringtone entry is offered only when hasTelephony holds.
                    if (hasTelephony()) {
                        menu.add(RINGTONE_MENU_ITEM_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (this.notificationMenuEnabled) {
                    menu.add(NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmMenuEnabled) {
                    menu.add(ALARM_MENU_ITEM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareMenuEnabled) {
                    menu.add(SHARE_MENU_ITEM_GROUP_ID, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Formats the title, then author, pubDate and duration in parentheses joined by ", ", then the
     * URI, all wrapped by the listening_to string. Example: title "Song", author "A", duration
     * "3:00" and no date give "Song (A, 3:00)" followed by a space and the URI. Without a title
     * the URI alone is used.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && audioItem.title.length() > 0) {
                nowPlayingText += audioItem.title;
                // Descriptive text is parenthesized.
                boolean hasAuthor = audioItem.author != null && audioItem.author.length() > 0;
                boolean hasPubDate = audioItem.pubDate != null && audioItem.pubDate.length() > 0;
                boolean hasDuration = audioItem.duration != null && audioItem.duration.length() > 0;
                if (hasAuthor || hasPubDate || hasDuration) {
                    nowPlayingText += " (";
                    if (hasAuthor) {
                        nowPlayingText += audioItem.author;
                        if (hasPubDate) {
                            nowPlayingText += ", " + audioItem.pubDate;
                        }
                        if (hasDuration) {
                            nowPlayingText += ", " + audioItem.duration;
                        }
                    } else if (hasPubDate) {
                        nowPlayingText += audioItem.pubDate;
                        if (hasDuration) {
                            nowPlayingText += ", " + audioItem.duration;
                        }
                    } else if (hasDuration) {
                        nowPlayingText += audioItem.duration;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        String displayMsg = getString(R.string.listening_to, nowPlayingText);
        return displayMsg;
    }

    /**
     * The group id picks the action and the item id carries the row index set in
     * onCreateContextMenu; an item id of -1 is ignored.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem audioItem;
        Intent intent = null;
        boolean handled = false;
        int groupId = menuItem.getGroupId();
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (groupId) {
                // Sound actions need write-settings access first; once it is held,
                // requestRingtonePermissionThenSet checks storage permission and starts the
                // service.
                case RINGTONE_MENU_ITEM_GROUP_ID:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionThenSet(RINGTONE_MENU_ITEM_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_MENU_ITEM_GROUP_ID, index);
                        }
                    }
                    handled = true;
                    break;

                case NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionThenSet(NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID, index);
                        }
                    }
                    handled = true;
                    break;

                case ALARM_MENU_ITEM_GROUP_ID:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionThenSet(ALARM_MENU_ITEM_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_MENU_ITEM_GROUP_ID, index);
                        }
                    }
                    handled = true;
                    break;

                case SHARE_MENU_ITEM_GROUP_ID:
                    if (this.shareMenuEnabled) {
                        // messageResId stays 0 on success; otherwise it names the toast explaining
                        // why nothing was shared.
                        int messageResId = 0;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);

                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    String brand_name = AppInfo.getAppName(this, appNameRes);
                                    nowPlayingText = getString(R.string.listening_to, brand_name);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                messageResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageResId = R.string.error_no_playlist;
                        }
                        if (messageResId != 0) {
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case TRACK_INFO_MENU_ITEM_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // lookup for trackInfoItem.
                            trackInfoItem = trackItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    handled = true;
                    break;

                case PLAY_WHEN_DOWNLOADED_MENU_ITEM_GROUP_ID:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Pending intent that starts playback once the download is done
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app982151.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_MANAGER_PREFIX", Audio540518_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TITLE", itemTitle);
                            }
                            // The play intent also carries a pending intent that asks the manager
                            // to load this page's playlist file.
                            Intent playlistLoadIntent = Audio540518_PlaylistManager.createLoadIntent(this, "Audio540518_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent playWhenReady = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playWhenReady != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // pending intent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, playWhenReady);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT", playWhenReady);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                case DOWNLOAD_MENU_ITEM_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLiveStream()) {
                            // Without a bound cache service the download goes through a service
                            // intent with AUTOPLAY false.
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CANCEL_DOWNLOAD_MENU_ITEM_GROUP_ID:
                    if (this.playlist != null && cacheService != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case PLAY_MENU_ITEM_GROUP_ID:
                case PLAY_A_TRACK_MENU_ITEM_GROUP_ID:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case PAUSE_MENU_ITEM_GROUP_ID:
                    // Pause and stop apply only to the player's current item of this playlist;
                    // startIndex and pending play are reset before the intent is sent.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    handled = true;
                    break;

                case STOP_MENU_ITEM_GROUP_ID:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    handled = true;
                    break;

                case RESET_POSITION_MENU_ITEM_GROUP_ID:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // For the current item the player seeks to 0 and the cached progress is
                        // zeroed; for other items only the cached progress is zeroed, which needs
                        // the cache service.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case DELETE_CACHE_FILE_MENU_ITEM_GROUP_ID:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion falls back to a DELETE service intent when the cache
                            // service is not bound.
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev842139.app982151.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Context-menu group ids. 1 to 3 also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int RINGTONE_MENU_ITEM_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID = 2;
    private static final int ALARM_MENU_ITEM_GROUP_ID = 3;
    private static final int SHARE_MENU_ITEM_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_ITEM_GROUP_ID = 6;
    private static final int PLAY_WHEN_DOWNLOADED_MENU_ITEM_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_ITEM_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM_GROUP_ID = 13;
    private static final int PLAY_MENU_ITEM_GROUP_ID = 14;
    private static final int PLAY_A_TRACK_MENU_ITEM_GROUP_ID = 15;
    private static final int PAUSE_MENU_ITEM_GROUP_ID = 16;
    private static final int STOP_MENU_ITEM_GROUP_ID = 17;
    private static final int RESET_POSITION_MENU_ITEM_GROUP_ID = 18;
    private static final int DELETE_CACHE_FILE_MENU_ITEM_GROUP_ID = 19;

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY counts as
        // not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Remembers the request, then either asks for storage permission using the group id as request
     * code, first showing an explanation when the system advises it, or, with permission held,
     * maps the group id to a RingtoneManager type, starts the service and clears the pending
     * values.
     */
    private void requestRingtonePermissionThenSet(int ringtoneType, int index) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;

        // Check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Forget the permission check. Cancel action.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User requested it. Try again.
                                        ActivityCompat.requestPermissions(Audio540518.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        // Forget the permission check. Cancel action.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Forget the permission check. Cancel action.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already granted.
            switch (ringtoneType) {
                case RINGTONE_MENU_ITEM_GROUP_ID:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_ITEM_GROUP_ID:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package; onActivityResult
     * resumes the flow with WRITE_SETTINGS_REQUEST_CODE. The pending values are kept until then.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;

        // Show explanation to the user
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Forget the permission request. Cancel action.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this package's URI so the user
                                // lands on its own toggle.
                                Uri packageUri = Uri.parse("package:com.mivorio.dev842139.app982151");
                                intent.setData(packageUri);
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                // Forget the permission request. Cancel action.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forget the permission request. Cancel action.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // The grant is re-read with canWriteSettings rather than taken from resultCode.
                // With it, the pending request continues to the storage-permission step; without
                // it, the request is dropped.
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    // Write settings permission alone is insufficient; storage permission is needed too.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // Forget the request. The action is cancelled.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults, as when the request is interrupted, starts nothing. Pending values
     * are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_ITEM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_ITEM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access is granted at install, so it reads as
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;
        // Only the three RingtoneManager types have labels; callers here pass only those.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(labelResId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony for the ringtone type only; each failure toasts and stops. On success the
     * item, the playlist folder and the type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Cannot set a ringtone for a live stream
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                            ).show();
                            return;
                        }
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The dialog's scroll offset is captured only while it is open; the other fields are saved
        // as they stand, null included.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_AUDIO_ITEM_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadUri);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position is saved on every pause, so restoreListPosition finds it after a stop or
        // recreation.
        saveListPosition();

        configurationChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status decides how to resume: EXPANDED
        // triggers a fresh expansion, SAVED a load of a copy up to 24 hours old; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio540518_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);  // 24 hours
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that a configuration change is in progress.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Volatile so a write made off the UI thread, such as by a lookup listener, is seen by the UI
     * thread.
     */
    volatile String lastBadUri;

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio540518_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync pass is cancelled so it stops updating this activity's rows after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested, even if not yet connected; both flags are reset so
        // the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A pending metadata lookup is cancelled and forgotten before the activity goes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final String playAudioAction = audioService.getPlayAction();
                        Intent startServiceIntent = new Intent(playAudioAction, null, this, audioService.getClass());
                        final String TRACK_INDEX_EXTRA = "com.mivorio.dev842139.app982151.extra.TRACK_INDEX";
                        // Play hands the page playlist to the player and starts at its current
                        // index, or 0 without a playlist.
                        startServiceIntent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                        startServiceIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                        startService(startServiceIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (this.audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (this.audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When this playlist is playing, previous and next go to the player; otherwise
                    // only the page playlist's cursor moves and rows are redrawn, without starting
                    // playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                    // toasting each step.
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reaching the default show the plain shuffle icon in the
     * inactive color; SHUFFLE only retints the current icon with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            int shuffle_color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle_color = activeIconColor;
                    shuffle_button.setColorFilter(shuffle_color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any mode reaching the default show the repeat icon inactive, ONE_TRACK the
     * repeat-one icon active, and ALL_TRACKS the plain repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat_button = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            int repeat_resource;
            switch (repeatMode) {
                default:
                case OFF:
                    repeat_resource = R.drawable.ic_repeat_black_24dp;
                    repeat_button.setImageDrawable(getResources().getDrawable(repeat_resource));
                    repeat_button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat_resource = R.drawable.ic_repeat_one_black_24dp;
                    repeat_button.setImageDrawable(getResources().getDrawable(repeat_resource));
                    repeat_button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat_resource = R.drawable.ic_repeat_black_24dp;
                    repeat_button.setImageDrawable(getResources().getDrawable(repeat_resource));
                    repeat_button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat_button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
