/*
 * Shows an audio playlist in a list with a seek-bar control strip, and drives playback through a
 * bound AudioService that it commands with intents and hears from through local broadcasts. The
 * playlist is built from resource arrays or, when expandable, loaded, expanded and saved as JSON
 * by a playlist manager service that reports back to PlaylistManagerReceiver. Once the two lists
 * match, the activity and the service share one Playlist object. Long-press entries set tracks as
 * phone sounds behind two permission steps, share them, manage cached downloads, or open a
 * track-info dialog filled by background lookups.
 */
package com.mivorio.dev842139.app982151;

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
 * The activity is its own click listener for the control bar, and refreshAdapter passes this three
 * times to the PlaylistAdapter constructor for the item-click and context-menu callbacks.
 */
public class Audio540539 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; created in the static initializer and consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper;

    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;

    /**
     * Obtained in onCreate. The three receivers registered in onStart go through it and are
     * unregistered in onStop, so they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStop cancels and clears it when one is held, and the sweep checks for cancellation between
     * tracks.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * serviceBinding is set just before bindService and serviceBound only once onServiceConnected
     * runs; onStop unbinds when either is true, so a bind still in flight is released too, and
     * onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity;
     * showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler;
    /**
     * Filled from the binder in onServiceConnected and set to null directly only in onDestroy;
     * onServiceDisconnected leaves the reference in place, so most users check isPlayingPlaylist
     * or null first.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Dropped together with the cache service connection.
     */
    private AudioCacheController activeTask;
    /**
     * Reached through cacheConnection; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Created in onCreate; saveListState and restoreListIndex use it to store and restore the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list shown by this screen. PlaylistManagerReceiver replaces it wholesale, and after
     * onServiceConnected it may become the very object the service holds.
     */
    private Playlist playlist;
    /**
     * autoPlayTrack of -1 means no requested track. It comes from the launching intent on a fresh
     * start; whichever of onServiceConnected or refreshAdapter first sees both a playlist and a
     * service plays it and resets both fields, so the request runs at most once.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * String resource id of the app name, resolved once in onCreate; used as the fallback share
     * text.
     */
    int appNameRes = -1;
    /**
     * Mirrors the last text given to setTrackTitle and survives recreation under the StatusText
     * key; comparisons with the no_track string decide whether a stopped player blanks the title.
     */
    private String statusText;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * playlistIsExpandable decides whether onStop saves and onRestart reloads through the playlist
     * manager; showShareAction keeps the share item pinned to the toolbar.
     */
    private boolean playlistIsExpandable, showShareAction;
    /**
     * The refresh menu item, or null while the menu is not built or refresh was removed; the
     * spinner is attached to it as an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenActionReady remembers a spinner request made before refreshMenuItem
     * existed, so onCreateOptionsMenu can honour it; needRefreshAction decides whether the refresh
     * item stays in the menu. Both survive recreation through the saved state bundle.
     */
    private boolean startProgressWhenActionReady, needRefreshAction;
    private static boolean defaultEnabled;
    /**
     * Each flag gates both its context-menu entry in onCreateContextMenu and the handling of that
     * entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled;
    /**
     * activeColor tints the transport controls and active mode indicators; inactiveColor tints
     * modes that are off. applyToolbarColors recomputes both.
     */
    private int activeColor, inactiveColor;
    private int toolbarColor;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission step; -1 in either means nothing is pending. They carry the request across the
     * write-settings screen and the storage permission dialog and are cleared on each denial or
     * completion.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private int lastRotation = -1;

    /**
     * Track-info dialog state. showingTrackInfo is true while dialog 2 is on screen; it, the
     * trackInfo strings and the scroll offset go into the saved state bundle so the dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * gettingItem is the track whose info is being looked up while progress dialog 3 shows, and
     * metadataTask the background task doing it; both are cleared when the lookup ends, is
     * cancelled or fails.
     */
    AudioItem gettingItem;
    MetadataTask metadataTask;
    /**
     * Stream URI for which station status lookups are skipped; isNewUri compares against it and it
     * is saved across recreation. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadUri;

    /**
     * blinkVisible is the visibility the next Blinker tick applies to the current-time view; the
     * blinker runs while playback is paused and hideTrackTitle stops it.
     */
    private boolean blinkVisible;
    private Blinker blinker;

    /**
     * Registered in onStart for the two result actions of SetRingtoneService; neither result
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            if ("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone successfully set. Nothing more to do.
            } else if ("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service. Every action is ignored unless the
     * service is playing this screen's playlist, so broadcasts about another list never touch
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;
                AudioService.PlayerState state;
                stateString = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlayerState
                // constant, so the sender must use an exact constant name.
                state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing resets the bar to 0:00 and shows the service's title; the pause
                    // button appears because playback is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        // hideTrackTitle stops the pause blinker and makes the current time
                        // visible again; it does not hide the title.
                        hideTrackTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        hideTrackTitle();
                        break;
                    // Paused keeps the position and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the cached seekBar, so a Stopped broadcast after a restart
                        // looks it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitle();
                        // A stopped player clears a real title but leaves the no_track text in
                        // place.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw so each can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;
                    // The position is on the seek bar's scale, whose maximum comes from
                    // getDuration; a missing extra resets to 0.
                    position = intent.getIntExtra("com.mivorio.dev842139.app982151.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked only when the service is
                // stopped and the title shows something other than no_track; for example, "Song A"
                // arriving after Stopped while the title reads "Song A" leaves the title empty.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.mivorio.dev842139.app982151.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background sweep that reconciles cache records for every playlist track with the files on
     * disk and with what the service is playing. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list only then. It reads everything through the
     * activity field, which must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio540539 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem current;
            boolean changed, wasChanged;
            int i, size;
            changed = false;
            // Without both a playlist and the cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheAllowed, downloadAllowed, sameAsService;
                // Both network flags are read once per sweep; cacheAllowed false makes every file
                // count as missing below.
                cacheAllowed = NetworkPolicy.allowsCache();
                downloadAllowed = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    // current is the service's track only when the service holds this playlist;
                    // otherwise each item is compared with AudioItem.empty().
                    sameAsService = activity.playlist.matches(activity.audioService.getPlaylist());
                    current = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    // Cancellation is checked before each track, so onStop's cancel stops the
                    // sweep between items.
                    for (i = 0; (i < size) && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record keeps its flag only while caching is allowed and
                                // a non-empty file name resolves to an existing file; otherwise
                                // the flag is cleared.
                                if (cacheItem.pinned) {
                                    boolean found = false;
                                    if (cacheAllowed) {
                                        found = ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                 (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (! found) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (cacheAllowed) {
                                        found = ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                 (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (found) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the cacheItem read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only while downloads are allowed
                                // and only when cacheable and not a live stream.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((! sameAsService) || (! isCurrent))) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, untouched when stopped.
                            if (sameAsService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the pinned and downloaded file checks run; playback
                    // states are left alone.
                    size = activity.playlist.size();
                    for (i = 0; (i < size) && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                wasChanged = false;
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean found = false;
                                    if (cacheAllowed) {
                                        found = ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                 (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (! found) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (cacheAllowed) {
                                        found = ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                 (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (found) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                                if (wasChanged) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Receives the Boolean that doInBackground returned.
            Boolean changed = (Boolean) result;
            if ((! isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Sets defaults and builds the two service connections, the blinker and the seek bar updater.
     * Field initializers run before this body, and the fields assigned here but declared further
     * down have no initializers, so these assignments are what they hold.
     */
    public Audio540539() {
        playerType = PlayerType.STREAM;
        // Both colours start equal until applyToolbarColors derives them from the theme or the
        // toolbar swatch.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        appNameRes = -1;
        pendingType = -1;
        pendingIndex = -1;
        lastRotation = -1;
        autoPlayTrack = -1;
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service hands back a ServiceBinder whose serviceRef may already be empty, so
                // audioService can be null after this.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
                // Controls are refreshed first; they drop to the no-track state if the service or
                // a matching playlist is not there yet.
                updateSeekBarAndControls();
                if (audioService != null) {
                    if (isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                if ((playlist != null) && (audioService != null)) {
                    Playlist serviceList = audioService.getPlaylist();
                    // An empty service takes this screen's playlist without playing.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                    } else {
                        // When the lists match, the activity adopts the service's own Playlist
                        // object and gives it to the adapter, so both sides share one current
                        // index and state.
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    // A specific track from the launch intent wins over autoPlayFirst; both
                    // requests are consumed here so refreshAdapter will not replay them.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                // getShuffleMode and getRepeatMode read the stored preferences first, so the
                // indicators show the user's last choice.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }
        };
        cacheServiceBound = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // On connect the cache service is pointed at its data file and merged with this
                // screen's cache file.
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.setCurrentItem("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio540539_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // activeTask is dropped with the connection.
                cacheServiceBound = false;
                activeTask = null;
            }
        };
        // Each tick flips the current-time view between visible and invisible. blinkVisible starts
        // false, so the first tick hides the time, the second shows it, and so on; ticks do
        // nothing before the view is looked up.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = ! blinkVisible;
                }
            }
        });
        // Polls the service position once a second while it plays. Each run reposts itself only
        // when isPlaying is true, so the chain ends by itself on pause or stop; it does nothing
        // while the service or seekBar is null.
        seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                } else if (seekBar == null) {
                } else {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the bar as is and shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        };
        // Created here on the constructing thread so handler.post work runs there.
        handler = new Handler();
        return;
    }

    /**
     * Declared without initializers, so the values set in the constructor remain.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private Runnable seekBarUpdater;

    /**
     * Runs once when the class loads, before any instance exists.
     */
    static
    {
        navigationHelper = new NavigationHelper();
        defaultEnabled = true;
    }



    /**
     * Builds share text for a track. With a title, the non-empty album, artist and year follow in
     * parentheses in that order, then the URI when hasUri is true; without a title only a
     * non-empty URI is used. Title "Song", album "Best", no artist, year "1999" and URI "u" give
     * "Song (Best, 1999) u". The result always passes through the listening_to format, even when
     * empty.
     */
    private String describeItem(AudioItem item) {
        String title, result = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                result = title;
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }

                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.hasUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending request, then takes one of three paths: permission held, so the sound is
     * set at once; permission missing with a rationale due, so a confirm dialog asks first; or
     * missing without one, so the system request starts with the menu group as request code, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        pendingType = ringtoneType;
        pendingIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Cancel, and any button other than OK, drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals ringtoneType here, so the request
                                        // code matches the direct request below.
                                        ActivityCompat.requestPermissions(Audio540539.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu groups map to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, and 3 to
            // TYPE_ALARM. These are the same types getRingtoneTypeName accepts.
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so nothing stays pending.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; results come back through
     * PlaylistManagerReceiver. Callers pass a day or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.LOAD", null, this, Audio540539_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540539_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the lookup and, on the handler thread, swaps progress dialog 3 for track-info dialog 2.
     * A null status, or one equal to StreamStatus.empty(), gives the track title alone and no
     * station block. Artist, album and year are always blank on this path; the description comes
     * from the item and the scroll starts at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        metadataTask = null;
        gettingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    String sep;
                    removeDialog(3);
                    if ((status != null) && (status != StreamStatus.empty())) {
                        sep = System.getProperty("line.separator");
                        // For station item "Radio" with song title "Now", the title becomes
                        // "Radio", two line separators, then "Now".
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The station block has five lines: online or offline (online is any
                        // non-zero value), current and unique listeners, peak, maximum, and
                        // bitrate, each from its string resource.
                        trackInfoShoutcast = getString(
                                status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                          new Object[]{
                                              Integer.valueOf(status.currentListeners),
                                              Integer.valueOf(status.uniqueListeners)
                                          }) + sep +
                                getString(R.string.metadata_peak_listeners,
                                          new Object[]{
                                              Integer.valueOf(status.peakListeners)
                                          }) + sep +
                                getString(R.string.metadata_max_listeners,
                                          new Object[]{
                                              Integer.valueOf(status.maxListeners)
                                          }) + sep +
                                getString(R.string.metadata_bitrate,
                                          new Object[]{
                                              Integer.valueOf(status.bitrate)
                                          });
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the trackInfo fields, so they must be
                    // assigned before showDialog.
                    showDialog(2);
                    isNewUri(item.uri);
                    return;
                }
            });
        }
    }

    /**
     * Ends the pending track info lookup.
     */
    void endTrackInfoLookup() {
        metadataTask = null;
        gettingItem = null;
    }

    /**
     * Resets the track info dialog so that it opens at the top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL, and any other mode, resets the shuffle icon with inactiveColor; SHUFFLE only
     * retints the existing icon with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode  mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE and toasts a non-empty message. Switching to SHUFFLE
     * reorders the lists; switching back to SEQUENTIAL calls nothing here to restore order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist list;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            list = audioService.getPlaylist();
        } else {
            list = null;
        }
        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled when there is no local playlist, and skipped when
                // list.sameAs(playlist) holds.
                if ((playlist != null) ? (! list.sameAs(playlist)) : true) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored and loadShuffleMode reads it back with valueOf, so
                // renaming a constant would make stored values throw.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes get the plain icon with inactiveColor; ONE_TRACK gets the repeat-one
     * icon and ALL_TRACKS the plain icon, both with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat follows the shuffle pattern: the service gets setRepeatMode, the local playlist field
     * is set, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons share clickListener, which tells them apart by the which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only while the service is on this screen's playlist. Exactly one of play
        // and pause is shown: pause while playing, play otherwise.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than the one held in lastBadUri; a null URI is never new.
     */
    private boolean isNewUri(String url) {
        return ((url != null) && (! url.equals(lastBadUri)));
    }

    /**
     * Asks before opening the system screen where the user lets this app change system settings.
     * That screen returns through onActivityResult with request code 50, which resumes with
     * requestStoragePermission; refusing here clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        pendingType = ringtoneType;
        pendingIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent;
                            intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The data URI names this app's package, so the settings screen opens
                            // on this app's entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev842139.app982151"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolours the control bar. A swatch text colour of -1 means none, so activeColor comes from
     * the toolbar theme's control colour, or keeps its old value without a toolbar theme.
     * inactiveColor is derived from activeColor through that theme, or equals it without one. The
     * shuffle and repeat indicators are tinted inactive here whatever their mode, until the next
     * indicator update.
     */
    private void applyToolbarColors(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = swatchBodyTextColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }

    }

    /**
     * ringtoneType is a RingtoneManager type, not the menu group. Checks run in order: external
     * storage mounted, playlist present, index valid, not a live stream, and, for ringtones only,
     * hasTelephony(). Each failure shows its own toast.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        Playlist list = playlist;
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (list != null) {
                if (list.isValidIndex(itemIndex)) {
                    item = list.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneReceiver listens for the RINGTONE_SET and ERROR actions named
                        // after this service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and caches it; onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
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
     * Marks index as current, hands the playlist to the service and sends it a play intent with
     * TRACK_INDEX. The item is fetched through the adapter, so with no adapter, no item or no
     * service only the local index changes. A play before the service is bound also binds it with
     * the same intent.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
     * IllegalArgumentException for anything else, so callers must map menu group 3 to TYPE_ALARM
     * first.
     */
    private String getRingtoneTypeName(int typeFlag) {
        int stringId;
        switch (typeFlag) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(typeFlag)));
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion from the resource arrays. The playlist built here with the stored
     * modes is published through setCurrentPlaylist before the EXPAND intent goes out, and the
     * spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expanding error.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540539_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540539_track_files);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540539_track_titles);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540539_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540539_track_types);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540539_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio540539/playlist_9";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio540539_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its list,
     * scrolls to the saved row, then runs any pending auto-play. Nothing happens before onCreate
     * sets recyclerView.
     */
    private void refreshAdapter() {
        boolean sameAsService;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540539));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row is applied after the adapter has the list, so the scroll refers to the new
        // rows.
        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                sameAsService = playlist.matches(audioService.getPlaylist());
                // Auto-play fires only while the service is stopped, or when it is paused on a
                // different playlist. A service paused on this same playlist keeps its position.
                if (audioService.isStopped() || (audioService.isPaused() && ! sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any auto-play request the method ends here.
                if (! autoPlayFirst) {
                    return;
                }
                sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameAsService)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, while the list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app982151.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the local playlist, then the service, then OFF. loadRepeatMode
     * returns OFF by default whenever preferences exist, so the later fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode =  loadRepeatMode();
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
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, saving -1 (no row fully visible) as 0, plus the
     * playlist's player state and current index, committing synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that matches this screen's. Most UI updates and
     * broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no per-app write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // True when no TelephonyManager is available or when the phone type is anything other than
        // PHONE_TYPE_NONE.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Static because it reads only global storage state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Attaches the progress view when the menu item exists; otherwise it remembers the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also cancels a deferred request, so a later menu build shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the control bar in line with the service. With a matching playlist it enables the
     * bar, sets its maximum to the duration, shows position and total (-1 shows as 0:00), starts
     * the once-a-second updater while playing and listens for user seeks. Otherwise it disables
     * the bar and resets it to 0:00 and no_track. The seekBar field is re-found on each call.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is cached
                    // or the title is absent or no_track, so an error message or a blanked title
                    // survives.
                    if ((trackTitleView == null) ||
                        ((statusText == null) || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    position = audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The play/pause pair follows isPlaying, narrowed again to this playlist by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist and asks the manager to write it
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.action.SAVE", null, this, Audio540539_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540539_playlist.json");
        Audio540539_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void hideTrackTitle() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where it still matches.
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                // When the service list is not sameAs the screen's current playlist, it must match
                // newList or the service is left untouched. The service's index is kept if its
                // item is still the service's current item; otherwise that item is searched in
                // newList, first as an item, then by URI. If index 4 of the service list no longer
                // holds the playing item and newList holds it at 2, newList's current index
                // becomes 2.
                if (! serviceList.sameAs(playlist)) {
                    if (! serviceList.matches(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) ||
                            (! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newList leaves newList's current index as it
                    // was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service already holds a list; the list
                // is handed over even when the service had none.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored; any other row starts playing from that track.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each entry's item id is the track index and its
     * group id the action that onContextItemSelected switches on: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Nothing is added for an invalid index; a null item still
     * gets the sound and share entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // This is the same hasTelephony() test that setAsSound uses, so the ringtone entry is
            // hidden whenever it would be refused.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540539_activity_title);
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

    /**
     * Delegates to the shared NavigationHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (code 50). With the permission now granted
     * and a request pending, it moves on to the storage permission step; without the permission
     * the request is dropped. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents; prev and next go
     * to the service only while it plays this playlist, and otherwise just move the local cursor
     * and redraw the list. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service, so it plays this
                    // list at its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id picks the action; an id of -1 and
     * unknown groups go to super. Groups 1 to 3 first obtain write-settings permission, then
     * storage permission, then set the sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex, groupId;
        boolean result = true;
        itemIndex = item.getItemId();
        if (itemIndex != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // describeItem wraps its text in listening_to; the app-name text
                                // is used only if that comes back empty.
                                String msg = describeItem(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                break;
                // Group 11 downloads a cacheable, non-live track and plays it afterwards: a
                // PendingIntent for the service's PLAY action, carrying track index, playlist id,
                // manager prefix, title and a PendingIntent that reloads the saved playlist, goes
                // to the cache service or rides on a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (! audioItem.trackType.isLiveStream()) {
                                    // Fresh request codes from RequestCodes.next keep these
                                    // PendingIntents apart, since the system treats PendingIntents
                                    // with the same request code and an equal intent as one.
                                    int requestCode = RequestCodes.next();
                                    String title = audioItem.title;
                                    Intent intent = new Intent("com.mivorio.dev842139.app982151.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", itemIndex);
                                    intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_MANAGER_PREFIX", Audio540539_PlaylistManager.getActionPrefix());
                                    if (title != null) {
                                        if (! title.isEmpty()) {
                                            intent.putExtra("com.mivorio.dev842139.app982151.extra.TITLE", title);
                                        }
                                    }
                                    Intent loadIntent = Audio540539_PlaylistManager.createLoadIntent(this, "Audio540539_playlist.json");
                                    intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                break;
                // Group 12 only downloads; AUTOPLAY is false on the intent path.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && (audioItem.isCacheable())) {
                            if (!audioItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                break;
                // Pause and stop (groups 16 and 17) act only when the chosen row is the current
                // track of the playlist the service is playing.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                        (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                break;
                // Group 18 restarts a track: the current track on the service's playlist seeks to
                // 0, and the chosen track's cached progress is reset when the cache service is
                // bound. The list redraws only if something changed.
                case 18:
                    boolean doRefresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex)) {
                            doRefresh = true;
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                doRefresh = true;
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                break;
                // Group 19 deletes the track's cached copy, directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent audioIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                                startService(audioIntent);
                            }
                        }
                    }
                break;
                // Group 6 records the item and shows progress dialog 3; onPrepareDialog then
                // starts the lookup, which ends in showTrackInfo or an error runnable.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemIndex);
                        if (infoItem != null) {
                            gettingItem = infoItem;
                            showDialog(3);
                        }
                    }
                break;
                default:
                    result = super.onContextItemSelected(item);
                break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires listeners, sets up the
     * list, restores track-info and refresh state after recreation, and picks the playlist source.
     * Expandable playlists come from the manager service through PlaylistManagerReceiver; others
     * are built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean restoringTrackInfo;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540539_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated layout keeps the id from its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when row content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress also counts as restoring track info, which selects the 0 age
            // limit below.
            if (gettingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity does not restart the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A load or expansion already running will broadcast its result, so nothing new starts.
        // The expandable flags are computed only on a fresh start, since the bundle supplied them
        // otherwise, and the spinner returns only for an expansion.
        if (Audio540539_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio540539_track_types, R.array.Audio540539_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio540539_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio540539_track_types, R.array.Audio540539_track_files);
            playlistIsExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is reused. When track info is
                // being restored, the age limit is 0.
                loadPlaylist(((! showingTrackInfo) && (! restoringTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built straight from the resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio540539/playlist_9";
                expander = expander.withResources(this, R.array.Audio540539_track_files, R.array.Audio540539_track_titles,
                        R.array.Audio540539_track_descriptions, R.array.Audio540539_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is track info and 3 the indeterminate progress shown during a
     * lookup. The framework builds each once and calls onPrepareDialog before every show, which is
     * where content and lookups happen. trackInfoView is kept for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingItem = null;
                            removeDialog(3);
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
     * Pins share to the toolbar or removes it, and keeps refresh only when needRefreshAction is
     * set. A spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fills the same ad container again after super handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service and lookup references.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items report unhandled, so they also reach super; repeat items report handled only
     * with a playlist. Refresh saves the list position before re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else {
            if (itemId == R.id.shuffle_mode_on) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            } else if (itemId == R.id.shuffle_mode_off) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } else if (itemId == R.id.repeat_mode_single) {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            } else if (itemId == R.id.repeat_mode_all) {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            } else if (itemId == R.id.repeat_mode_off) {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } else if (itemId == R.id.goto_current_track) {
                // Scrolls to the current track, or toasts when there is none.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            } else if (itemId == R.id.share) {
                String msg = "";
                if ((audioService == null) || (! audioService.hasTrack())) {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = describeItem(currentItem);
                    }
                } else {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasUri())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(intent);
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog each time it shows. The title falls back to track_has_no_title;
     * artist, album, year, station and description each show heading, divider and text only when
     * non-empty. The saved scroll offset is applied through post, and only when a description is
     * present.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility((View.VISIBLE));
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility((View.GONE));
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling waits for layout, because before it the ScrollView has no
                        // content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem getting = gettingItem;
            if (getting != null) {
                // Live streams fetch station status unless their URI matches lastBadUri. In that
                // case the dialog opens with no status.
                if (getting.trackType.isLiveStream()) {
                    if (isNewUri(getting.uri)) {
                        gettingItem = getting;
                        Audio540539_StreamStatusListener infoHandler = new Audio540539_StreamStatusListener(this, getting);
                        AudioLoadCallbacks liveStreamInfoTask = new AudioLoadCallbacks(infoHandler);
                        metadataTask = liveStreamInfoTask;
                        // The task is kept in metadataTask so cancelling dialog 3 or onDestroy can
                        // stop it.
                        liveStreamInfoTask.execute(getting.uri);
                    } else {
                        showTrackInfo(getting, StreamStatus.empty());
                    }
                } else {
                    gettingItem = getting;
                    final Audio540539_TrackInfoCallback metadataHandler = new Audio540539_TrackInfoCallback(this, getting);
                    if (getting.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
                        metadataTask = assetTask;
                        try {
                            String assetName = getting.uri;
                            // Asset tracks open under the playlist folder when one is set; folder
                            // "music" and URI "a.mp3" give the asset "music/a.mp3".
                            if (playlist != null && playlist.folder != null) {
                                if (! "".equals(playlist.folder)) {
                                    assetName = playlist.folder + "/" + assetName;
                                }
                            }
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingItem = null;
                            final AudioItem failedItem = getting;
                            if (handler != null) {
                                handler.post(new Audio540539_ItemInfoRunnable(this, failedItem));
                            }
                        }
                    } else {
                        LocalMetadataTask localTask = new LocalMetadataTask(metadataHandler);
                        metadataTask = localTask;
                        localTask.execute(getting.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio540539_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is prepared; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode rm;
        int id;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                rm = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (rm) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups 1 to 3 passed by requestStoragePermission, mapped here to
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending values are cleared whatever the
     * result, including for codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated like
                // a denial.
                if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, result);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager status decides:
     * EXPANDED re-expands from resources, SAVED reloads the JSON with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio540539_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info and refresh state for onCreate. The scroll offset is read from the live
     * dialog only while it shows; otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        if (showingTrackInfo && (trackInfoView != null)) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =  scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless bound or binding, and registers the three
     * receivers once each. The final updateSeekBarAndControls runs with whatever service is
     * already held; onServiceConnected refreshes the controls again once binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent;
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((! serviceBound) && (! serviceBinding)) {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev842139.app982151.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filterPrepare = new IntentFilter("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED");
            filterPrepare.addAction("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterPrepare.addAction("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED");
            filterPrepare.addAction("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED");
            filterPrepare.addAction("com.mivorio.dev842139.app982151.broadcast.ERROR");
            filterPrepare.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filterPrepare);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filterRingtone = new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
            filterRingtone.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
            filterRingtone.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filterRingtone);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filterPlaylist = new IntentFilter("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
            }
        }
        updateSeekBarAndControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy saving or
     * expanding. The sweep is cancelled, the service unbound, the receivers unregistered, the
     * title and seek bar caches dropped so they are looked up again after a restart, and the
     * refresh spinner hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (! Audio540539_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A body colour of -1 leaves the control bar background alone; the text colour goes to
     * applyToolbarColors, which treats -1 as no swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBodyColor, int swatchBodyTextColor) {
        if (swatchBodyColor != -1) {
            toolbarColor = swatchBodyColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // The layout must contain a recycler view, since onCreate uses it without a null check.
        setContentView(R.layout.audio_main);
    }


    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it into the service and redraw; LOADED also saves it
     * back and refreshes the controls, EXPANDED stops the spinner. NOT_LOADED falls back to
     * expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean prevSame;
                Playlist restored;
                // prevSame is computed before the playlist is replaced: true when the service
                // exists and either holds no list or held one matching the old local playlist. A
                // service with no playlist gives true, so it is handed the new list below.
                prevSame = audioService != null;
                if (prevSame && (audioService.getPlaylist() != null)) {
                    prevSame = audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                restored = Audio540539_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    playlist = restored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the JSON file through savePlaylist.
                    savePlaylist();
                    if (prevSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null) {
                        // A service paused on this list brings back the blinking time.
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean prevSame;
                Playlist expanded;
                prevSame = audioService != null;
                if (prevSame && (audioService.getPlaylist() != null)) {
                    prevSame = audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expanded = Audio540539_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (prevSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982151.Audio540539.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
