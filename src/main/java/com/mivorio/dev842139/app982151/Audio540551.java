/*
 * Shows a playlist of audio tracks in a RecyclerView and lets the user control playback through a
 * bound AudioService. The activity sends commands to the service as started-service intents and
 * hears back from it through local broadcasts. The playlist is either built straight from resource
 * arrays or, when Playlist.isExpandable says so, obtained from Audio540551_PlaylistManager, which
 * loads, expands and saves it in the background. The manager reports each outcome as a broadcast
 * that swaps currentPlaylist, hands it to the service and refreshes the adapter. The player
 * binding and three broadcast receivers are set up in onStart and torn down in onStop, so
 * broadcasts reach the screen only between those calls. Per-track context actions set ringtones
 * after a chain of permission checks, share text, manage cached downloads, and fetch track details
 * shown in managed dialogs 2 and 3.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons and the PlaylistAdapter's
 * item-click and context-menu listener. Taps on rows arrive at onItemClick, and context menus are
 * built in onCreateContextMenu with the row position.
 */
public class Audio540551 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. Nearly every use
     * checks it for null first, because binding is asynchronous and the binder's reference may
     * already be empty.
     */
    private AudioService audioService;
    /**
     * Registered on the local broadcast manager in onStart, then unregistered and nulled in
     * onStop; the null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, the context actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a refresh in flight does not post its
     * result after the screen stops.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved across recreation and reapplied by a
     * posted scrollTo when the dialog is prepared; showTrackInfo and resetTrackInfoDialog set it
     * back to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the text of the last lookup. showTrackInfo writes them,
     * onPrepareDialog reads them, and they round-trip through the saved instance state so a
     * recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means progress dialog 3 is waiting on a
     * lookup. It is saved as a Parcelable so a recreated activity restarts the lookup, and it is
     * cleared when the lookup ends or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and it is
     * nulled whenever a lookup finishes or fails.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared against a live stream's URI in isNewUri to decide whether its status page is
     * fetched. Being volatile, a write made on another thread is seen by the UI thread that reads
     * it.
     */
    volatile String lastBadUri;
    /**
     * True when the track list comes from the playlist manager rather than straight from
     * resources. It decides whether onStop saves the list and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready.
     * onServiceConnected and refreshPlaylistAdapter consume it and set it back to false.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress is called before the options menu has a refresh item;
     * onCreateOptionsMenu then shows the spinner. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to pick a zero max age when loading.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It may be replaced by the service's own instance when that one
     * matches, so index and mode changes on it can then be seen by the service as well.
     */
    private Playlist currentPlaylist;
    private AudioCacheController cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, with -1 meaning not yet looked up; the fallback share text uses
     * it.
     */
    int appNameRes = -1;
    /**
     * Carry a pending ringtone request across the rationale dialog, the system permission prompt
     * and the write settings screen. The code is the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the argument is the track position; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the playback controls; applyToolbarColor overwrites both in onCreate and
     * when a toolbar swatch arrives. The shuffle and repeat icons use primary for an active mode
     * and secondary for an inactive one.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop, and
     * bindingPending is true from a bindService call until onStop. Together they keep onStart from
     * binding twice and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Feature switches, read both when the context menu is built and when a chosen item is
     * handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Records which phase the blink is in; the blinker runnable flips it on each tick.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * track info display, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only on a fresh start, not on recreation, and reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Handles the player binding. On connect it adopts or seeds the service's playlist and only
     * then plays any requested track; the order matters because playTrackAt hands currentPlaylist
     * to the service, so the shared instance must be settled first.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. get() may yield null, which is why
            // the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls first reflect whatever the
            // service is doing right now.
            refreshPlaybackUi();
            // A paused service on this playlist restarts the blinking time display that marks the
            // pause.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty list that matches ours,
                // we switch to the service's object and the adapter shows it. If it holds a
                // non-empty list that does not match, nothing changes here. If it holds none or an
                // empty one, it is given ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Each hand-off in this class clears startIndex and the pending-play flag
                        // in this same way before any play command is sent.
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                }
                // An explicit auto-play index wins over playFirstTrack, and both are cleared so
                // the request fires only once if the service reconnects. Example: AutoPlayTrack 4
                // plays track 4 and leaves track 0 alone.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }
            // Icons are refreshed after the service is known, since the effective modes can fall
            // back to its playlist or to the service itself.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. On connect it keeps the service, then passes it the
     * current item key and a data file to load and merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audio540551_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service once a second. It reposts itself only
     * while the service reports playing, so the loop ends on its own at pause or stop, and
     * refreshPlaybackUi restarts it. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Runs off the UI thread to reconcile the cache record of each playlist item with the files on
     * disk and with what the service is playing. The owner field must be set before execute,
     * because doInBackground reads everything through it. It returns true when any record changed,
     * so onPostExecute can redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        Audio540551 owner;

        /**
         * With a service, each tracked item gets file checks, queued-download handling and live
         * play-state updates; without one, only the file checks run. A missing playlist or cache
         * service gives false.
         */
        @Override
        protected final Boolean doInBackground(final Object[] args) {
            boolean anyChange = false;

            if ((owner.currentPlaylist != null) && (owner.cacheService != null)) {
                // Both policy values are read once per run, so a policy change during the loop
                // takes effect on the next run.
                final boolean bExternalStorage = NetworkPolicy.allowsCache();
                final boolean bCanDownload = NetworkPolicy.canDownload();
                if (owner.audioService != null) {
                    // When the service plays another list, an empty item stands in for the current
                    // one. No row then counts as current, so stale PLAYING or STREAMING marks get
                    // stopped.
                    final boolean bPlaylistMatches = owner.currentPlaylist
                            .matches(owner.audioService.getPlaylist());
                    final AudioItem currentItem = bPlaylistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = owner.currentPlaylist.size();
                    // Checking isCancelled on each iteration lets cancel(true) from onStop end a
                    // long list early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        final AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean bCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.isTracked(key)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(key);
                                // A pinned record loses its flag when NetworkPolicy.allowsCache is
                                // false, its file name is null or empty, or its file is gone.
                                // Example: a pinned record with fileName "" gives bFileFound
                                // false, so setItemFlag(key, false) runs and anyChange becomes
                                // true.
                                if (cacheItem.pinned) {
                                    boolean bFileFound = bExternalStorage && (owner.cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (!bFileFound) {
                                        owner.cacheService.setItemFlag(key, false);
                                        anyChange = true;
                                    }
                                } else // downloaded?
                                {
                                    // An unpinned DOWNLOADED record is flagged when its file
                                    // exists and reset to NONE when it does not. Both outcomes
                                    // count as a change, so the list is redrawn even if nothing
                                    // visible moved.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean bFileFound = bExternalStorage && (owner.cacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (bFileFound) {
                                            owner.cacheService.setItemFlag(key, true);
                                        } else {
                                            owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        anyChange = true;
                                    }
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // If downloads can run, queued items are started unless they are live
                                // streams or not cacheable. Otherwise, a record still shown as
                                // PLAYING or STREAMING is marked STOPPED when it is not the
                                // service's current track.
                                if (!bCanDownload || (state != CacheItem.CacheState.QUEUED)) {
                                    // Example: a record left as STREAMING for track 2 while the
                                    // service is on track 5 passes this test and becomes STOPPED.
                                    if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!bPlaylistMatches || !bCurrentItem)) {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        anyChange = true;
                                    }
                                } else if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    // QUEUED items are started only when downloads are allowed,
                                    // and only for cacheable tracks that are not live streams.
                                    owner.cacheService.download(item.uri);
                                }
                            }

                            // The current track's record is overwritten with the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // player state leaves the record as it is.
                            if (bPlaylistMatches && bCurrentItem) {
                                String playingKey = null;
                                CacheItem.CacheState playingState = CacheItem.CacheState.NONE;
                                if (owner.audioService.isPlaying()) {
                                    playingKey = item.uri;
                                    if (owner.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (owner.audioService.isPaused()) {
                                    playingKey = item.uri;
                                    playingState = CacheItem.CacheState.PAUSED;
                                }

                                if (playingKey != null) {
                                    owner.cacheService.setItemStatus(playingKey, playingState);
                                    anyChange = true;
                                }

                            }
                        }
                    }
                } else
                {
                    // Same file checks as above; without a service there is no current track to
                    // mark.
                    final int trackCount = owner.currentPlaylist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        final AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;

                            if (owner.cacheService.isTracked(key)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    final boolean bFileFound = bExternalStorage && (owner.cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (!bFileFound) {
                                        owner.cacheService.setItemFlag(key, false);
                                        anyChange = true;
                                    }
                                } else // downloaded?
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean bFileFound = bExternalStorage && (owner.cacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (bFileFound) {
                                            owner.cacheService.setItemFlag(key, true);
                                        } else {
                                            owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        anyChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return anyChange;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A task cancelled before completion skips the redraw. The task does not record which rows
         * changed, so the whole list is redrawn on any change.
         */
        @Override
        protected final void onPostExecute(final Boolean change) {
            if (isCancelled()) {
                return;
            }

            if (change && (owner.trackList != null)) {
                final RecyclerView.Adapter adapter = owner.trackList
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The menu item's id is the track position and its group selects the action, as laid out in
     * onCreateContextMenu. An id of -1 and unknown groups go to the base class. Every handled
     * group returns true, even when its feature switch is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        boolean bRedrawList = false;
        switch (groupId) {
            // The group number doubles as the request code, so onActivityResult and
            // onRequestPermissionsResult can resume the same action later. Write-settings access
            // is settled before the storage permission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // The share text comes from getNowPlayingText; a zero-length result falls back to the
            // listening_to string with the app name.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    AudioItem audioItem;
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        new Object[]{AppInfo.getAppName(this, appNameRes)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Records the item and opens the progress dialog; onPrepareDialog for dialog 3 starts
            // the actual lookup.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play: the play command is wrapped in a PendingIntent that is given to
            // the cache layer together with the download request. Live streams and non-cacheable
            // items are skipped.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so two
                        // built from intents that differ only in extras are not matched to one
                        // another and reused.
                        final int rc = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        final String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev842139.app982151.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX",
                                itemIndex);
                        playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev842139.app982151.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540551_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TITLE", title);
                        }

                        // A PendingIntent for loading the saved playlist file is added as an extra
                        // of the play command.
                        final Intent loadIntent = Audio540551_PlaylistManager.createLoadIntent(this,
                                "Audio540551_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this, rc, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise
                            // AudioCacheService is started with the URI, the autoplay flag and the
                            // play PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra(
                                        "com.mivorio.dev842139.app982151.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev842139.app982151.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the fallback intent sets AUTOPLAY to false and carries no play
            // intent.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.trackType.isLiveStream()) {
                        Intent downloadIntent = null;
                        if (cacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY",
                                    false);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                        if (downloadIntent != null) {
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null) {
                        // A bound service deletes the item directly; otherwise a DELETE intent
                        // starts the service with the item's URI.
                        Intent deleteIntent = null;
                        if (cacheService == null) {
                            deleteIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI",
                                    audioItem.uri);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        if (deleteIntent != null) {
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if ((currentPlaylist != null) && (cacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service is on this playlist and the row is its
                // current track; other rows are ignored. Stop below uses the same test.
                if ((audioService != null) && (currentPlaylist != null)
                        && (currentPlaylist.matches(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(itemIndex)) {

                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(pauseIntent);
                }
                break;
            case 17:
                if ((audioService != null) && (currentPlaylist != null)
                        && (currentPlaylist.matches(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(itemIndex)) {

                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                break;
            // Resets a track's saved progress to 0. For the service's current track the player
            // also seeks to the start; for any other track only the cache record changes, which
            // needs the cache service. The list is then redrawn so the rows reflect the new value.
            case 18:
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean bCurrentTrack = false;
                    if ((currentPlaylist.matches(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(itemIndex)) {
                        bCurrentTrack = true;
                    }

                    if (bCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(itemIndex), 0);
                        }
                        bRedrawList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(itemIndex), 0);
                        bRedrawList = true;
                    }

                    if (bRedrawList) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Loads the ad into the same content layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Order matters here. The controls stub is inflated before its buttons are looked up, and the
	 * RecyclerView and layout manager exist before any adapter refresh. Saved state is restored
	 * before the playlist is requested, because a showing or pending track info dialog changes the
	 * load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager is kept so onStart and onStop can register and unregister
		// the three receivers.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Audio540551_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub must be inflated before the control buttons are looked up, because they
			// live in the inflated layout. With View.NO_ID the inflated root keeps the id
			// from its own layout.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View v = viewStub.inflate();
			if (v == null)
				viewStub.setVisibility(View.GONE);
		}

		// The null checks keep any button already found. Each button that is present is routed to
		// onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shufflebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shufflebutton != null)
            shufflebutton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
            repeatButton.setOnClickListener(this);

		// setHasFixedSize tells RecyclerView that adapter content changes do not change its own
		// size.
		trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the name id as not yet read.
        if (appNameRes == - 1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean trackInfoPending = false;

		// The keys mirror onSaveInstanceState. The track info dialog counts as pending if it was
		// showing or if an item was still being looked up.
		if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;

			this.lastBadUri = savedInstanceState.getString("LastBad7Html");

			this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
                trackInfoPending = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status text goes back into the title view at once, before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity after
        // rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // When the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        final boolean bPlaylistLoadingOrExpanding = Audio540551_PlaylistManager.isLoadingOrExpanding(this);
        if (!bPlaylistLoadingOrExpanding) {
            // Expandable lists are loaded through the manager from the saved JSON file and arrive
            // by broadcast. Fixed lists are built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540551_track_types, R.array.Audio540551_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day. Track info that is showing or
                // pending passes a max age of 0 instead.
                loadPlaylist(((!this.showingTrackInfo) && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The list is built synchronously from the four resource arrays, with its modes
                // taken from the effective preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio540551/playlist_11";
                expander = expander.withResources(this, R.array.Audio540551_track_files,
                        R.array.Audio540551_track_titles, R.array.Audio540551_track_descriptions,
                        R.array.Audio540551_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; on recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540551_track_types,
                        R.array.Audio540551_track_files);
            }
            // The spinner is shown only for an expansion; a load in progress shows nothing.
            if (Audio540551_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);

        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor take its colours from the theme; onToolbarSwatchReady
        // can apply them again with a swatch colour.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: the activity creates each id once and caches it until removeDialog, calling
     * onPrepareDialog each time it is shown. Dialog 2 displays the track info, and dialog 3 is the
     * spinner shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Inflated with no parent, because the dialog builder becomes its container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // later recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog d = new ProgressDialog(this);
                dialog = d;

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the spinner stops the lookup with interruption, forgets the item, and
                // removes dialog 3 so the next showDialog(3) builds a fresh one. Nothing happens
                // if no task is running.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

	/**
	 * The share item is kept only when shareActionVisible is set, and the refresh item only when
	 * needRefreshAction is set. If a refresh began before the menu existed, its spinner is shown
	 * now through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands over to the base class's three-argument variant with this inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Builds the per-track menu. Each item's group selects the action in onContextItemSelected and
     * its id carries the row position. An invalid position gives no menu, and the track info entry
     * needs a real item.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if ((currentPlaylist == null) || !currentPlaylist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = currentPlaylist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; the notification and alarm entries do not.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The lookup is cancelled and references are dropped before super, so a late callback finds no
     * item and no service.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

	/**
	 * Items handled here return true. Other items, and cases that leave bHandled false, are passed
	 * on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;

 		switch (item.getItemId()) {
			case R.id.refresh:
			{
				// The scroll position is saved before expansion replaces the adapter's list, so
				// refreshPlaylistAdapter can restore it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				bHandled = true;
			}
			break;

			// Scrolls to the current track, or shows a toast when there is none.
			case R.id.goto_current_track:
				if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    this.layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
				} else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				bHandled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				bHandled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bHandled = true;
				}
				break;

			case R.id.share:
				// Example: the service plays a track titled "Song" with URI "song.mp3", so the
				// text is the listening_to string for "Song", a space, then "song.mp3". Without a
				// service track, the playlist's current item is described instead, and an empty
				// result falls back to the app name.
				String shareText = "";
				// The service'shareText current track is preferred once it is prepared. The no-track
				// placeholder is never shared as a title.
				if ((audioService != null) && (audioService.hasTrack())) {
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, new Object[] {trackTitle});
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && (audioItem.hasUri())) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}

				} else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    shareText = getNowPlayingText(audioItem);
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, new Object[] {AppInfo.getAppName(this, appNameRes)});
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);

				bHandled = true;
				break;

		}

		return bHandled || super.onOptionsItemSelected(item);
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio items that match the effective shuffle and repeat modes each time the
		// menu is prepared, so they follow changes made with the indicator buttons.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				// OFF keeps this default id.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		// The scroll position, player state and current track are written on every pause, so
		// restoreListScroll can return to them.
		super.onPause();

		// save list index
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
	 * lookup for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when the dialog is not meant to show or its view was never inflated.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    View view;
                    TextView textview;
                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        textview = (TextView) view;
                        String title = trackInfoTitle;
                        // A missing or empty title shows a placeholder instead of a blank line.
                        if ((title == null) || (title.length() <= 0))
                            title = getString(R.string.track_has_no_title);
                        textview.setText(title);
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field is shown with its heading and divider when it has text.
                    // Otherwise all three are set to GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            // The scroll is posted to the view's queue, so it runs after the new
                            // text has been set and returns the reader to the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio540551.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                }

                return;

            case 3:
                // How details are fetched depends on the item: live streams fetch a status page,
                // asset tracks read metadata through an asset file descriptor, and other tracks
                // read metadata from their URI.
                if (gettingTrackInfoItem != null) {
                    final AudioItem audioitem = gettingTrackInfoItem;
                    if (audioitem.trackType.isLiveStream()) {
                        // Live streams fetch their status page unless the URL equals the last bad
                        // response kept in lastBadUri. In that case the info dialog opens with an
                        // empty status.
                        if (isNewUri(audioitem.uri)) {
                            gettingTrackInfoItem = audioitem;
                            trackInfoTask = new AudioLoadCallbacks(new Audio540551_StreamStatusListener(this, audioitem));
                            ((AudioLoadCallbacks) trackInfoTask).execute(new String[]{audioitem.uri});
                        } else {
                            showTrackInfo(audioitem, StreamStatus.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioitem;
                        Audio540551_TrackInfoCallback metadataListener = new Audio540551_TrackInfoCallback(this, audioitem);
                        // Assets are opened under the playlist's folder when one is set. Example:
                        // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                        if (audioitem.isAsset()) {
                            trackInfoTask = new AssetMetadataTask(metadataListener);
                            try {
                                String assetPath = audioitem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                ((AssetMetadataTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a runnable for the item is posted instead of starting a task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio540551_ItemInfoRunnable(this, audioitem));
                                }
                            }
                        } else {
                            trackInfoTask = new LocalMetadataTask(metadataListener);
                            ((LocalMetadataTask) trackInfoTask).execute(new String[]{audioitem.uri});
                        }
                    }
                } else {
                    // A progress dialog with no item to fetch, for example one restored without a
                    // saved item, is removed with a toast.
                    if (handler != null) {
                        handler.post(new Audio540551_TrackInfoErrorRunnable(this));
                    }
                }
                return;

        }
    }

    /**
     * Answers the requests made by runWithStoragePermission, whose codes are the menu groups. Only
     * a granted first result starts the ringtone with the saved track position, and the pending
     * pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Request code 3 maps to the alarm type, as in getTypeLabel.
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

	/**
	 * For an expandable playlist, the manager's last recorded status decides what happens on
	 * return. EXPANDED rebuilds the list, SAVED reloads it with a one-day max age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();

            PlaylistStatus status = Audio540551_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onResume()
    {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
	 * view only while the dialog is showing; otherwise the key is left out and onCreate's default
	 * of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		outState.putString("LastBad7Html", this.lastBadUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rereading the player type here picks up any change made while the activity was stopped.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindingPending stays true after this call, so repeated onStart calls before onStop do
		// not bind twice.
		if ((!serviceBound) && (!bindingPending)) {
			bindingPending = true;
			// The bind intent carries the START action and player type 0.
			Intent intent = new Intent("com.mivorio.dev842139.app982151.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired.
		if (this.audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev842139.app982151.broadcast.ERROR");
			broadcastFilter.addCategory("android.intent.category.DEFAULT");

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, broadcastFilter);
            }
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
		}

		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
		}

		// This can run before the service connects; the controls then show the idle state until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
    }

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable) {
            if (!Audio540551_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		if (cacheTask != null) {
            this.cacheTask.cancel(true);
            cacheTask = null;
        }

		// A binding that is still pending is unbound as well, which withdraws the connection
		// request.
		if (this.serviceBound || this.bindingPending) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindingPending = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;

		// Also clears startProgressWhenReady.
		hideRefreshProgress();
	}

	/**
	 * A swatch colour of -1 means none was found, and the controls' background is left as it was.
	 * The title colour is passed to applyToolbarColor either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleBackColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
		}
		applyToolbarColor(titleBackColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request 50 returns from the write settings screen opened by requestWriteSettingsPermission.
	 * If access was granted and a request is pending, it moves on to the storage permission step;
	 * otherwise the pending request is dropped. super runs in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    switch(requestCode){
	    case 50:
	    	if (!canWriteSettings()) {
	    		pendingRequestCode = -1;
	    		pendingRequestArg = -1;
	    	} else
	    	{
	    		if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    runWithStoragePermission(pendingRequestCode, pendingRequestArg);
                }
	    	}
	        break;
	    default:
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Routes the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // when there is no playlist.
                audioService.setPlaylist(this.currentPlaylist);
                audioService.startIndex = 0;
                AudioService service = audioService;

                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX",
                        this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());

                startService(intent);
            }
            return;

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());

                startService(intent);
            }
            return;

        } else if (viewId == R.id.prev) {
            // When the service plays this list, it moves the track. Otherwise only the local
            // current index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());

                startService(intent);

            } else if (currentPlaylist != null) {
                this.currentPlaylist.previous();
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());

                startService(intent);

            } else if (currentPlaylist != null) {
                this.currentPlaylist.advance(Playlist.TrackAdvance.MANUAL);
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        } else if (viewId == R.id.indicator_shuffle) {

            // Shuffle toggles between its two modes and announces the new one with a toast.
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces currentPlaylist,
     * takes the effective shuffle and repeat modes, is reconciled with the service and shown. A
     * failed load triggers an expansion, an ERROR with status ERROR_EXPANDING hides the spinner,
     * and PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it tells whether the service had
                // no list or was on the old one. Example: a null service playlist gives true, and
                // the new list is handed over below.
                boolean bPlaylistAssociated = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffle = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio540551_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // Modes from preferences override the ones stored with the playlist.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = effectiveShuffle;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Saved back at once, with the modes just applied.
                    savePlaylist();

                    if (bPlaylistAssociated) {
                        // syncServicePlaylist hands the list over unless the service holds a
                        // different list that does not match; this call repeats the hand-off when
                        // the service was associated.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When loading fails, the list is rebuilt from the resource arrays by expansion.
                expandPlaylist();

            } else if ("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean bPlaylistAssociated = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffle = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio540551_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = effectiveShuffle;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (bPlaylistAssociated) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else
            {
                if (!"com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                    if ("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusName = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS");

                        if (statusName != null) {
                            // valueOf throws for a name that is not a PlaylistStatus constant.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                            switch (status) {
                                case ERROR_EXPANDING:
                                    hideRefreshProgress();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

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
     * Turns service broadcasts into UI changes, but only while the service plays this activity's
     * playlist; broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // Stopped resets the position to zero and blanks the title, leaving the
                    // no-track placeholder in place if that is what is shown.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button, with the position
                    // starting from zero.
                    case Preparing:
                        AudioService service = audioService;
                        if (service != null) {
                            setTrackTitle(service.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing goes through refreshPlaybackUi, which also restarts the
                    // once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn so its rows reflect the new state.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app982151.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. Non-empty text is blanked while the
                // service is stopped and a real title is shown. Example: state Stopped with
                // statusText "Song" turns any new text into "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);

                } else {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if (!"com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app982151.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED and other actions are not acted
                // on here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type. Each failure shows a toast, most of them naming
     * the sound type. The work itself is done by SetRingtoneService, started with the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem audioItem = null;
            if (currentPlaylist.isValidIndex(trackIndex)) {
                audioItem = currentPlaylist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                }
                if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name of a sound type for the failure toasts.
     */
    private String getTypeLabel(final int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the ringtone, notification and alarm types are valid. Any other value
                // throws, and only the failure toasts call this.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Stores the request first, because the permission paths finish later in a dialog callback or
     * in onRequestPermissionsResult and read it from the fields. With permission already granted
     * it acts at once and clears the pair. Otherwise it shows a rationale dialog when the system
     * asks for one, or requests the permission directly.
     */
    private void runWithStoragePermission(final int requestCode, final int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, so the result comes back to
                                        // onRequestPermissionsResult as 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio540551.this,
                                                new String[]{Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Codes map to ringtone types as in onRequestPermissionsResult: 1 ringtone, 2
            // notification, 3 alarm. Other codes do nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the user to allow changing system settings. On OK, the system's manage write settings
     * screen for this package opens with request 50, and the flow resumes in onActivityResult. Any
     * other answer, or cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app982151"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });


    }

    /**
     * Both buttons share one listener, which tells them apart by the button value it receives.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

	private static String getEventName() {
		return "audio".toLowerCase() + "_event";
	}

	/**
	 * Compares the state with "mounted", the value Environment reports when external storage is
	 * mounted with read and write access.
	 */
	private static boolean isExternalStorageMounted() {
		boolean bMounted = false;
		String extStorageState = Environment.getExternalStorageState();

		bMounted = "mounted".equals(extStorageState);

		return bMounted;
	}

	/**
	 * The playlist is published through the manager's static setter before the service starts,
	 * since the SAVE intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.action.SAVE", null, this, Audio540551_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540551_playlist.json");

		Audio540551_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);

		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is 0 when track info
	 * is showing or pending, and one day otherwise.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.action.LOAD", null, this, Audio540551_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540551_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Seeds the manager with an expander playlist that has only the id, owner and current modes.
	 * It then passes the four resource array ids and the file name and asks for a save after
	 * expanding; the receiver handles the resulting PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540551_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio540551/playlist_11";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio540551_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio540551_track_files);
		intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio540551_track_titles);
		intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio540551_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio540551_track_types);
		intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540551_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner shows on the refresh item now, or waits until the menu is created.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll. With the service connected, it honours a pending auto-play request only when the
	 * service is stopped, or paused on another list, so it does not interrupt something already
	 * playing.
	 */
	private void refreshPlaylistAdapter() {
		if (trackList == null) {
            return;
        }

		if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this,
					this, currentPlaylist,
					R.layout.audio_list_row_audio540551));
        } else {
			final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
		}

        restoreListScroll();

		if (currentPlaylist != null)
		{
			if (this.audioService != null) {
				// Example: autoPlayTrackIndex 3 while the service plays another list skips
				// playback, but the index is still reset to -1, so the request is dropped rather
				// than deferred.
				if (this.autoPlayTrackIndex >= 0) {
					boolean bPlaylistAssociated = currentPlaylist.matches(this.audioService.getPlaylist());

					if (this.audioService.isStopped() || ((this.audioService.isPaused()) && (!bPlaylistAssociated))) {
						playTrackAt(this.autoPlayTrackIndex);
					}

					this.autoPlayTrackIndex = -1;

				} else if (playFirstTrack) {
					boolean bPlaylistAssociated = currentPlaylist.matches(this.audioService.getPlaylist());

					if (this.audioService.isStopped() || ((this.audioService.isPaused()) && (!bPlaylistAssociated))) {
						playTrackAt(0);
					}
				} else
				{
					// With no request pending nothing more is done, and playFirstTrack stays as it
					// is.
					return;
				}
				this.playFirstTrack = false;
			}
		}
	}

	// Aligns the given playlist with the one the service is playing, then hands it to the service.
	private void syncServicePlaylist(final Playlist playlist) {
		// Nothing happens with no service or no list. If the service holds a different object that
		// does not match, the list is not handed over.
		if ((audioService != null) && (playlist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.logState();
				// The same object needs no index fix. For a matching copy, the current index comes
				// from the service's list if it still points at the service's current item;
				// otherwise the item is looked up by identity and then by URI. Example: the
				// service list's index 2 no longer holds the current item, which is found at 5 in
				// the new list, so 5 becomes current.
				if (!activePlaylist.sameAs(currentPlaylist)) {
					if (!activePlaylist.matches(playlist)) {
						return;
					}
					int track = activePlaylist.getCurrentIndex();
					if ((track == -1) || (!AudioItem.areSame(activePlaylist.getItem(track), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = playlist.indexOf(item);
							if (track == -1) {
								track = playlist.indexOf(item.uri);
							}
						} else {
							track = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's current index as it
					// was.
					if (playlist.isValidIndex(track)) {
						playlist.setCurrentIndex(track);
					}
				}
				// The new list takes over the player state, which saveListState later stores.
				playlist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/* Saves the list scroll position and the player state */
	private void saveListState() {
		// Records the first fully visible row, or 0 when none is fully visible, together with the
		// playlist's player state and current track. commit writes synchronously before returning.
		if (this.layoutManager == null) {
            return;
        }

        int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPos == -1) {
            firstPos = 0;
        }

        // save list index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
                editor.putInt("listIndex", firstPos);
				if (this.currentPlaylist != null) {
                    editor.putString("playerState", this.currentPlaylist.playerState.name());
                    // current track
					editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or to the top when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
		}
	}

	/**
	 * Applies the mode to both this list and the service's. The service's list is reshuffled only
	 * when it is a separate object, so a shared instance is not shuffled twice. The mode is stored
	 * under PLAYLIST_MODE, which getEffectiveShuffleMode reads first.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {

			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean bSamePlaylist = false;
				if (currentPlaylist != null) {
					bSamePlaylist = svcPlaylist.sameAs(currentPlaylist);
				}
				if (!bSamePlaylist) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and dims it with the secondary colour; SHUFFLE keeps the
	 * drawable and tints it with the primary colour.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and the local list by field, and the choice is
	 * stored under REPEAT_MODE for getEffectiveRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. The active modes end up tinted with primary, and OFF
	 * with secondary.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both icons follow the effective modes, so saved preferences take priority over the playlist.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing and the service is on
	 * this playlist, play otherwise. The button lookups are cached once found.
	 */
	private void updatePlayPauseButtons(boolean bIsPlaying) {
		boolean showPause = (bIsPlaying) && (isPlayingThisPlaylist());
		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
	}

    /**
     * While running, the blinker toggles the elapsed time view through its runnable.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible, so it cannot stay hidden mid-blink. Without the
     * view, the blinker is not stopped here.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null))
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Shows progress on the refresh action, or remembers to do so once the menu exists.
    private void showRefreshProgress() {
        // The progress layout replaces the refresh icon as its action view.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removing the action view brings back the icon. The deferred request is cleared as well, so a
     * later menu build does not show the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText mirrors the title on screen and is saved across recreation; other code compares
     * it with the no-track string.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds and caches the time views on first use; nothing happens when the layout lacks them.
     */
    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Finds the seek bar on each call. Without a service on this playlist, the controls go idle:
     * disabled seek bar, zero times, no-track title and play button. Otherwise it loads the
     * duration and position, starts the progress updater while playing, and installs a listener
     * that seeks on user drags.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);

                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when the title view is not cached yet, no
                    // title is stored, or the placeholder is shown, so other text already in the
                    // title stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // The listener is replaced on every call. Only user drags act, and they seek the
                // service only when it plays this list; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarFld, int progress, boolean fromUser) {
                        if ((!fromUser) || (audioService == null)) {
                            return;

                        } else {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarFld) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarFld) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds "title (album, artist, year) uri" inside the listening_to string, leaving out empty
     * parts. Example: title "Song", no album, artist "Band", year "1999" and URI "song.mp3" give
     * "Song (Band, 1999) song.mp3". With no title the URI alone is used, and with neither the
     * argument is empty.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemAlbum = audioItem.album;
                String itemArtist = audioItem.artist;
                String itemYear = audioItem.year;

                final boolean bAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
                final boolean bArtist = ((itemArtist != null) && (itemArtist.length() > 0));
                final boolean bYear = ((itemYear != null) && (itemYear.length() > 0));

                if (bAlbum || bArtist || bYear) {
                    itemTitle += " (";

                    if (bAlbum) {
                        itemTitle += itemAlbum;
                        if (bArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (bYear) {
                            itemTitle += ", " + itemYear;
                        }

                    } else if (bArtist) {
                        itemTitle += itemArtist;
                        if (bYear) {
                            itemTitle += ", " + itemYear;
                        }

                    } else if (bYear) {
                        itemTitle += itemYear;
                    }

                    itemTitle += ")";
                }

                if (audioItem.hasUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
                title = itemTitle;

            } else {
                itemTitle = audioItem.uri;
                if ((itemTitle != null) && (itemTitle.length() > 0)) {
                    title = audioItem.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * A named preferences file, separate from the getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app982151.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An unset key gives OFF, so the result is null only if prefs is null. valueOf throws for a
     * stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same scheme as the repeat mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Takes the saved preference first, then the current playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;

            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Uses the same order as getEffectiveShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;

            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private boolean isPlayingThisPlaylist() {
        // matches compares lists, not object identity, so a reloaded copy of the same list still
        // counts.
        boolean bIsPlayingThisList = (this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.matches(this.audioService.getPlaylist()));

        return bIsPlayingThisList;
    }

    /**
     * The index is set first, so the local current index changes even without a service. With a
     * service, the list is handed over and a PLAY command is sent with the index. The cached title
     * view is then dropped, and the service is bound with the same intent if it is not bound yet,
     * or the controls are refreshed if it is.
     */
    private void playTrackAt(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setPendingPlay(false);
                AudioService service = audioService;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", index);

                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Below VERSION_CODES.M there is no per-app check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean bCanWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bCanWriteSettings = Settings.System.canWrite(this);
        } else {
            bCanWriteSettings = true;
        }

        return bCanWriteSettings;
    }

    /**
     * A missing telephony service counts as having a phone; only a phone type of NONE means no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean bPhone = false;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null) {
            bPhone = true;

        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            bPhone = true;
        }

        return bPhone;
    }

    /**
     * For -1, the primary colour comes from the theme's toolbar style, or stays as it is when no
     * style is set; any other value is used as given. The secondary colour equals primary unless
     * the style supplies an inactive variant. Playback controls and times are tinted primary and
     * the mode indicators secondary, until updateModeIcons tints those again.
     */
    private void applyToolbarColor(final int toolbarColor) {
        if (toolbarColor == -1) {
            int customToolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            int toolbarBackColor;
            if (customToolbarStyle != 0) {
                toolbarBackColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, customToolbarStyle));
            } else {
                toolbarBackColor = primaryColor;
            }

            primaryColor = toolbarBackColor;
        } else
        {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int customToolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (customToolbarStyle != 0) {
            int secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, customToolbarStyle), primaryColor);
            this.secondaryColor = secondaryColor;
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        // One Toast is reused, so a new message replaces the old one instead of queuing.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ends the pending track info lookup.
     */
    void endTrackInfoLookup() {
        // Clears the task and the item together, which ends the lookup.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    /**
     * Resets the track info dialog so that it opens at the top.
     */
    void resetTrackInfoDialog() {
        // The next time dialog 2 is prepared, it scrolls to this offset.
        this.trackInfoScrollY = 0;
    }

    /**
     * A null URL is never treated as new, so a live stream without a URI goes straight to an empty
     * status.
     */
    private boolean isNewUri(final String url) {
        return ((url != null) && (!url.equals(this.lastBadUri)));
    }

    /**
     * Clears the lookup at once, then posts the display to the handler's thread. There the spinner
     * closes, the title and status text are built, the optional fields and scroll are reset, and
     * dialog 2 is shown for onPrepareDialog to fill.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus streamStatus)
    {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String shoutcast;
                    // An empty status is recognized by reference to StreamStatus.empty(); it gives
                    // the plain title and no status text.
                    if ((streamStatus == null) || (streamStatus == StreamStatus.empty())) {
                        title = item.title;
                        shoutcast = "";
                    } else
                    {
                        String cr = System.getProperty("line.separator");

                        // Example: an item titled "Radio" with song title "Tune" gives "Radio",
                        // two line separators, then "Tune".
                        if (streamStatus.getSongTitle().length() > 0) {
                            title = item.title + cr + cr + streamStatus.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // An online value of 0 reads as offline; any other value reads as online.
                        shoutcast = getString((streamStatus.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr;

                        shoutcast += getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + cr;

                        shoutcast += getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + cr;

                        shoutcast += getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + cr;

                        shoutcast += getString(R.string.metadata_bitrate, streamStatus.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

}
