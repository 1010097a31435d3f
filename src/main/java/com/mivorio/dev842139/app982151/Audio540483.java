/*
 * Shows a list of audio tracks above a transport bar and drives playback through a bound
 * AudioService. The list is built straight from resource arrays, or, when those arrays mark it as
 * expandable, through a playlist-manager service that loads, expands and saves it as a JSON file.
 * Between onStart and onStop the activity holds the service binding and listens for local
 * broadcasts about player state, position, now-playing text and playlist load or expand results,
 * and it pushes each one into the seek bar, time labels, title and list adapter. The local
 * playlist field and the service's playlist are reconciled whenever either changes, and matches
 * decides whether the service is playing this screen's list. A long press on a track can set it as
 * a sound through a write-settings and storage permission chain, share it, open a track info
 * dialog filled by background metadata tasks, or drive cache downloads, while shuffle, repeat and
 * scroll position are kept in shared preferences.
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
 * Serves as the click listener for the transport buttons and also as the adapter's row-click and
 * context-menu callback, which is why refreshList passes this activity to the PlaylistAdapter
 * constructor three times.
 */
public class Audio540483 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;
    /**
     * One helper is shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Holds the last bar colour from the toolbar swatch, which is also painted onto the music
     * controls strip; it is set only when the swatch callback delivers a value other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and both
     * share paths use it to build a fallback text when no track can be described.
     */
    int appNameRes = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A barColor of -1 leaves the controls background untouched. applyColors still runs with
     * bodyTextColor, and it also treats -1 as a signal to derive the colours from the toolbar
     * theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int barColor, final int bodyTextColor) {
        if( barColor != -1 ) {
            toolbarColor = barColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if( controls != null ) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540483_activity_title);
    }

    /**
     * Mirrors whatever setTrackTitle last showed, even when the label view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;

    private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding is raised when
	 * bindService is issued, so that onStart does not bind a second time while a connection is
	 * pending, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

	private boolean resumeFromStart;      // start playing the first track (if any)

	private boolean retainingConfig;
	/**
	 * Together with the strings below, this holds the track info dialog's contents so that they
	 * survive recreation through the instance state; onPrepareDialog reads them each time dialog 2
	 * is shown.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog, and it is reset to 0 whenever new info is loaded.
	 */
	int trackInfoScrollY;

	/**
	 * The item whose metadata lookup is in flight. When it is non-null after recreation, onCreate
	 * treats the dialog as showing, and the next preparation of dialog 3 starts the lookup again.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * The running lookup task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it. showTrackInfo and endTrackInfoLookup clear it once the lookup
	 * finishes.
	 */
	MetadataTask metadataTask;

	/**
	 * Declared volatile, so any write to it is visible across threads. A live stream whose uri
	 * equals this value skips the status fetch, and its info dialog opens with an empty status
	 * instead.
	 */
	volatile String lastBadUri;

	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item.
	 * startProgressWhenReady records a spinner request made before the menu existed, and
	 * onCreateOptionsMenu replays it; both flags are saved in the instance state.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expansion; onStop and
	 * onRestart then route saving and reloading through the playlist manager.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;
	private AudioCacheController cacheController;

	private int lastRotation = -1;

	private View trackInfoView;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton, pauseButton;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both colours start from the same value until applyColors replaces them with theme-derived
	 * ones. activeColor tints the transport controls and an engaged shuffle or repeat indicator,
	 * while inactiveColor tints a disengaged one.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Remember the context menu group (1 ringtone, 2 notification, 3 alarm) and the track index
	 * while permission dialogs or the system settings screen are open. -1 means nothing is
	 * pending, and each way out of the permission chain resets both to -1.
	 */
	private int permissionType = -1;
	private int permissionTrack = -1;

	// visibility state of the current time label while blinking in pause
	private boolean blinkVisible = false;

    /**
     * On connect, the bound service either receives this screen's list, when it holds none, or
     * hands back its own instance when matches says it already holds the same list. Any requested
     * autoplay then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection () {

        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            // The service may be null. Every later use checks audioService first.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

			// Runs before the null check on audioService; with a null service, updateNowPlaying
			// resets the controls to their idle state.
			updateNowPlaying();
			
			// If the service is already paused on this list, the time label's blinking restarts,
			// so that rebinding after a pause keeps showing the paused state.
			if( audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
				if( blinker != null ) {
                    blinker.start();
                }
			} 

            if( playlist != null && audioService != null ) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is seeded with this list without
                // starting playback: the start index goes back to 0 and any pending play is
                // cleared.
                if( currentPlaylist == null || currentPlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else if( playlist.matches(currentPlaylist) ) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

				// An autoplay index from the launching intent wins over resumeFromStart. Both are
				// cleared afterwards so that a later reconnection does not start the track again.
				if( autoPlayTrack >= 0 ) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumeFromStart = false;
				} else  if( resumeFromStart ) {
					playTrack(0);
					resumeFromStart = false;
				}
            }

			// Redraws both indicators after the playlist may have been swapped for the service's
			// copy.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its current data file and merges this activity's own
     * cache file into it. On disconnect, both the bound flag and the cache controller are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio540483_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

	/**
	 * Each run flips the elapsed-time label between visible and invisible, so the time flashes
	 * while playback is paused. blinkVisible carries the state to the next tick, and stopBlink
	 * ends the cycle with the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if( currentTimeView != null ) {
				if( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Builds the screen, restores the dialog and menu state, and picks how the playlist is
     * obtained: an immediate build from resources, a load request to the playlist manager, or
     * waiting on a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540483_activity_title);

        // The controls area starts as a ViewStub that is inflated with the music_controls layout.
        // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles their visibility
        // later; the other buttons only need the click listener.
        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( indicatorButton != null ) {
            indicatorButton.setOnClickListener(this);
        }

        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if( indicatorButton != null ) {
            indicatorButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if( appNameRes == -1 ) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean showing = false;
        // Restores the dialog and menu state. A lookup that was still pending counts as showing,
        // so the playlist load below uses an age limit of 0. These keys must match the ones
        // written in onSaveInstanceState.
        if( savedInstanceState != null ) {
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if( gettingTrackInfo != null ) {
                showing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if( statusText != null ) {
				setTrackTitle(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not autoplay the
        // track a second time.
        if( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		resumeFromStart = false;
		
		// When the manager is not already loading or expanding, an expandable list is requested
		// from the saved JSON file and the refresh action is enabled; any other list is built
		// synchronously from the resource arrays and shown at once.
		if( !Audio540483_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540483_track_types, R.array.Audio540483_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
				// 24 × 60 × 60 × 1000 gives 86,400,000 milliseconds, one day, as the maximum age
				// of the saved file. The limit is replaced by 0 when a track info dialog is
				// showing or pending.
				long ageLimit = 24L * 60 * 60 * 1000;
				if( showing ) {
					ageLimit = 0;
				}
				startLoadingPlaylist(ageLimit);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio540483/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio540483_track_files,
                        R.array.Audio540483_track_titles, R.array.Audio540483_track_descriptions,
                        R.array.Audio540483_track_types);
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                // The resource-built list carries the stored shuffle and repeat modes and the
                // owning class name, and refreshList then creates the adapter for it.
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // The manager is busy, so no new request is made. A fresh start only recomputes the
            // flags, and the spinner is shown if an expansion is under way.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540483_track_types, R.array.Audio540483_track_files);
                needRefreshAction = playlistExpandable;
            }
            if( Audio540483_PlaylistManager.isExpanding(this) ) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            lastRotation = display.getRotation();
        }
		// Applies theme-derived colours until onToolbarSwatchReady supplies the swatch's body text
		// colour.
		applyColors(-1);
    }

    /**
     * Second stage of setting a sound, reached once write-settings access is in hand. The type and
     * track are stored before any request because the result arrives asynchronously. The request
     * code equals setType, so onRequestPermissionsResult can switch on 1, 2 or 3. If storage is
     * already granted, the sound is set at once and the pending state is cleared.
     */
    private void setSoundWithPermission(int setType, int index) {
        permissionType = setType;
        permissionTrack = index;
        final int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( result != PackageManager.PERMISSION_GRANTED ) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if( shouldExplain ) {
                DialogInterface.OnClickListener yesOption = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // showConfirmDialog attaches this one listener to both buttons, so
                        // whichButton tells OK apart from Cancel; anything but OK abandons the
                        // pending request.
                        switch( whichButton ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                /* User clicked OK so do some stuff */
                                ActivityCompat.requestPermissions(Audio540483.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), yesOption, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, setType);
            }
        } else {
            // setType is the context menu group: 1 ringtone, 2 notification, 3 alarm
            switch( setType ) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the named JSON file if it is no older than ageLimit. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in
     * PlaylistManagerReceiver.
     */
    private void startLoadingPlaylist(long ageLimit) {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.action.LOAD", null, this, Audio540483_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540483_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        this.startService(intent);
    }

    /**
     * Managed dialogs: id 2 is the track info view and id 3 is the indeterminate progress shown
     * while metadata is fetched. Each is created once and cached by the activity, and
     * onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch( id ) {
            case 2:
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup, forgets the pending item
                // and removes the cached dialog, so the next showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if( metadataTask != null ) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
        }

        if( dialog == null ) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

	/**
	 * For id 2, fills the title and the artist, album, year, stream-status and description
	 * sections. A section whose string is null or empty has its heading, underline and text hidden
	 * together; an empty title shows track_has_no_title instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if( id == 2 ) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View underline;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                underline = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after layout; before the
                        // description text is laid out the view has no height to scroll through,
                        // and the stored offset would be lost.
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
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if( id == 3 ) {
            // For id 3, every showing of the progress dialog starts a lookup for gettingTrackInfo,
            // including the first showing after recreation when that item was restored from the
            // saved state.
            final AudioItem item = gettingTrackInfo;
            if( item != null ) {
				// Live streams get a status fetch unless their URI is the last one that failed.
				// Other items read the file's tags.
				if( item.trackType.isLiveStream() ) {
					if( isDifferentFromLastBad(item.uri) ) {
						gettingTrackInfo = item;
						Audio540483_StreamStatusListener callback = new Audio540483_StreamStatusListener(this, item);
						AudioLoadCallbacks streamTask = new AudioLoadCallbacks(callback);
						metadataTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, StreamStatus.empty());
					}
				} else {
					gettingTrackInfo = item;
					Audio540483_TrackInfoCallback callback = new Audio540483_TrackInfoCallback(this, item);
					// Asset tracks are opened through the AssetManager, prefixed with the playlist
					// folder when one is set: folder "music" and uri "a.mp3" open "music/a.mp3".
					// If opening fails, the lookup state is cleared and a runnable is posted to
					// report on the item.
					if( item.isAsset() ) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						metadataTask = assetTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if( folder != null && !"".equals(folder) ) {
								path = folder + '/' + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio540483_ItemInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read by uri on a
						// background task.
						LocalMetadataTask localTask = new LocalMetadataTask(callback);
						metadataTask = localTask;
						localTask.execute(new String[] {item.uri});
					}
				}
			} else {
                // Without a pending item there is nothing to look up, and an error runnable is
                // posted instead.
                if( handler != null ) {
                    handler.post(new Audio540483_TrackInfoErrorRunnable(this));
                }
            }
        }
	}

	/**
	 * Cancels any running lookup before teardown. The instance state has already been saved by
	 * this point, so a pending item written there can still resume after recreation.
	 */
	@Override
	public void onDestroy() {
		if( metadataTask != null ) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called when a stream status lookup ends; result may be null or the empty status. The dialog
	 * contents are filled on the UI thread through the handler: the progress dialog is removed,
	 * the fields are written and dialog 2 is shown. Artist, album and year are blanked so those
	 * sections stay hidden for streams.
	 */
	void showTrackInfo( final AudioItem item, final StreamStatus result ) {
        metadataTask = null;
        gettingTrackInfo = null;

		if( handler != null ) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String newLine = System.getProperty("line.separator");

                String shoutcast;
                // With a usable status, a non-empty song title is appended after two line
                // separators, giving "Station", a blank line, then "Song". The status section
                // lists online state, current and unique listeners, peak, maximum and bitrate, one
                // per line.
                if (result != null && result != StreamStatus.empty()) {
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                            .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine)
                            .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine)
                            .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine)
                            .append(getString(R.string.metadata_bitrate, result.bitrate));
                    shoutcast = sb.toString();
                } else {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                isDifferentFromLastBad(item.uri);
            }
        });
		}
	}

	/**
	 * Ends the pending track info lookup.
	 */
	void endTrackInfoLookup() {
		metadataTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Resets the track info dialog so that it opens at the top.
	 */
	void resetTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

    /**
     * A null url counts as not different, so no fetch is attempted. If lastBadUri is null and the
     * url is "a", the result is true; if both are "a", it is false.
     */
    private boolean isDifferentFromLastBad(final String url) {
        return url != null && !url.equals(lastBadUri);
    }

	/**
	 * Keeps exactly one of play and pause visible. Pause shows only when isPlaying is true and the
	 * service is on this list, so playback of another list still shows the play button here.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null ) {
			if( playing ) {
				playButton.setVisibility(View.GONE);
			} else {
                playButton.setVisibility(View.VISIBLE);
            }
		}
		
		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			if( playing ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's list, so playback of
	 * another list does not disturb this screen's controls. State changes update the buttons,
	 * blinking, seek bar and title, and then refresh the adapter so the row highlight follows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if( !isPlayingCurrentPlaylist() ) {
				return;
			}
			
			if( "com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED".equals(action) ) {
				String stateString = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the extra is missing or is not a constant name of
				// PlayerState.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch( state ) {
					// Preparing resets the seek bar and clock to zero and stops blinking, while
					// the play/pause pair already shows the playing state.
					case Preparing:
						if( audioService != null ) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopBlink();

						if( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if( seekBar == null ) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayButtons(false);
						stopBlink();

						// On stop, the title is blanked unless it already shows the no_track text.
						if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if( blinker != null ) {
							blinker.start();
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlink();
						break;
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if( "com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED".equals(action) ) {
				// Position updates move the seek bar and the clock label together; the position is
				// in the same units that updateNowPlaying uses for the seek bar's maximum.
				if( seekBar != null ) {
					int pos = intent.getIntExtra("com.mivorio.dev842139.app982151.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if( "com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String meta = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes no_track. Non-empty text is blanked while the
				// service is stopped and the label holds something other than no_track.
				if( meta == null || meta.length() == 0 ) {
					meta = getString(R.string.no_track);
				} else {
					if( audioService != null 
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped 
							&& statusText != null 
							&& !statusText.equals(getString(R.string.no_track)) ) {
						meta = "";
					}
				}
				setTrackTitle(meta);
			} else if( "com.mivorio.dev842139.app982151.broadcast.ERROR".equals(action) ) {
				String error_message = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE");
				if( error_message != null ) {
					setTrackTitle(error_message);
				}
			}
		}
		
	}

	// hands the new playlist to the audio service, keeping the current track if the service plays the same list
	private void syncServicePlaylist(Playlist newList) {
		// sameAs is checked against the playlist field, which both callers have already set to
		// newList. A service list that is a different object but matches newList passes its
		// position over. The service list's index is used if it still points at the service's
		// current item; otherwise that item is looked up in newList, first as an item and then by
		// uri. The position is applied only if newList accepts it as a valid index.
		if (audioService != null && newList != null) {
			Playlist audioList = audioService.getPlaylist();
			if (audioList != null) {
				Playlist.logState();
				if (!audioList.sameAs(playlist)) {
					// A service list that does not match the new one is left untouched, and the
					// service is not given the new list.
					if (!audioList.matches(newList)) {
						return;
					}
					int old_position = audioList.getCurrentIndex();
					if (old_position == -1 || !AudioItem.areSame(audioList.getItem(old_position), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							old_position = newList.indexOf(item);
							if (old_position == -1) {
								old_position = newList.indexOf(item.uri);
							}
						} else {
							old_position = -1;
						}
					}

					if (newList.isValidIndex(old_position)) {
						newList.setCurrentIndex(old_position);
					}
				}

				// The player state is copied in either case, so the adapter can show whether the
				// current row is playing or paused.
				newList.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

    /**
     * LOADED adopts the manager's current list, reapplies the stored modes, syncs it to the
     * service, shows it and writes it back to file. NOT_LOADED falls back to expanding from
     * resources. EXPANDED adopts without saving and stops the spinner. An error stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the list is replaced, so it compares the service with the old
                // list; a service holding no list also counts as playing here.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio540483_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylistFile();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlaying();

                    // The blinker restarts when the service is paused on the newly adopted list,
                    // as it does on connect.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if( "com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
            } else if( "com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio540483_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no list to hand back.
                stopRefreshProgress();
            } else if( "com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS");
                if( statusString != null ) {
                    // Enum valueOf throws if the status extra is not a constant name of
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if( "com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if( "com.mivorio.dev842139.app982151.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
		
	}


	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by
	 * background lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Binds the audio service and registers the three local receivers. Each step is guarded by its
	 * flag or null field, so repeated starts neither bind twice nor register twice, and onStop
	 * undoes each step and nulls its field.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev842139.app982151.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if( audioServiceReceiver == null ) {
		
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app982151.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		}
		
		if( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

        if( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		updateNowPlaying();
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
	 * Writes the scroll position and playlist state to preferences every time the screen leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveState();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise no offset is written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if( gettingTrackInfo != null ) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * For expandable lists, the manager's stored status decides the next step: EXPANDED expands
	 * again from resources, SAVED reloads the file with the one-day age limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if( playlistExpandable ) {
			AdLoader.refresh();
			PlaylistStatus status = Audio540483_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED) {
				startLoadingPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}

    /**
     * The refresh item stays only when needRefreshAction is set. A spinner requested before the
     * menu existed is started now that refreshItem can hold it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if( shareActionEnabled ) {
			MenuItem act = menu.findItem(R.id.share);
			if( act != null ) {
				act.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (act != null) {
					act.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					act.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);
			if( startProgressWhenReady ) {
				startRefreshProgress();
			}
		} else {
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entry that matches the current modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if( item != null ) {
            SubMenu sub = item.getSubMenu();
            if( sub != null ) {
                int checkedId = R.id.shuffle_mode_off;
                if( getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL ) {
                    checkedId = R.id.shuffle_mode_on;
                }
                item = sub.findItem(checkedId);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if( item != null ) {
            SubMenu sub = item.getSubMenu();
            if( sub != null ) {
                int checkedId = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
                    case OFF:
						checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(checkedId);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and then forces a fresh expansion. The two shuffle cases
     * leave handled false, so super.onOptionsItemSelected still receives those items after the
     * mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                saveState();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
			case R.id.goto_current_track:
				// Scrolls to the current index, or shows a toast when there is no list or no
				// current track.
				if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

            // The share text comes from the service's title and uri when it has a track: title
            // "Song" and uri "u" give listening_to with "Song" followed by " u". Otherwise the
            // playlist's current item goes through describeTrack. An empty result falls back to
            // listening_to with the app name.
            case R.id.share:
                String title = "";
				if( audioService != null && audioService.hasTrack() ) {
					String meta = audioService.getTrackTitle();
					if( meta != null && meta.length() > 0 && !meta.equals(getString(R.string.no_track)) ) {
						title = getString(R.string.listening_to, meta);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null && currentItem.hasUri() ) {
						if( title.length() > 0 ) {
							title += " ";
						}
						title += currentItem.uri;
					}
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					title = describeTrack(playlist.getCurrentItem());
				}
                if( title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

			case R.id.stop:
				if( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				
				break;

			default:
				break;
        }

        // An item not handled here is offered to the superclass.
        if( handled || super.onOptionsItemSelected(item) ) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels
	 * cache syncing, unbinds, unregisters the receivers and drops the cached title and seek bar
	 * views so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if( playlistExpandable ) {
			if( !Audio540483_PlaylistManager.isSavingOrExpanding(this) ) {
				savePlaylistFile();
			}
		}

		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if( serviceBound || serviceBinding ) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		trackTitleView = null;
        seekBar = null;
		
		stopRefreshProgress();
	}

    /**
     * Stopping the blinker alone could leave the label hidden mid-cycle, so it is forced visible
     * afterwards.
     */
    private void stopBlink() {
        if( blinker != null && currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up lazily and cached; nothing happens if the layout lacks it.
     */
    private void setCurrentTime(String formattedTime) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if( currentTimeView != null ) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if( totalTimeView != null ) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is updated even when the label view cannot be found, so saved state and later
     * comparisons still see the intended text.
     */
    private void setTrackTitle(String title) {
		statusText = title;
        if( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The request code is the menu group set as the code in setSoundWithPermission. A grant sets
     * the remembered track as the matching sound type. The pending state is cleared in every case,
     * including refusals and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch( requestCode ) {
            case 1:
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * One listener serves both buttons and decides by whichButton; dismissing the dialog without a
     * button goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener yesOption, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, yesOption)
                .setNegativeButton(android.R.string.cancel, yesOption)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First stage of setting a sound, used when Settings.System.canWrite is false. OK opens the
     * system write-settings screen for this package and returns to onActivityResult with
     * SET_WRITE_SETTINGS. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int setType, int index) {
        permissionType = setType;
        permissionTrack = index;
        DialogInterface.OnClickListener yesOption = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch( whichButton ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        /* User clicked OK so do some stuff */
                        Intent intention = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intention.setData(Uri.parse("package:com.mivorio.dev842139.app982151"));
                        Audio540483.this.startActivityForResult(intention, SET_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionType = -1;
                        permissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), yesOption, cancelListener);
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SET_WRITE_SETTINGS = 50;

    /**
     * resultCode is not consulted; the write permission is re-checked directly. If it is now
     * granted and a request is pending, the chain moves on to the storage permission stage;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch( requestCode ) {
            case SET_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if( permissionType != -1 && permissionTrack != -1 ) {
                        setSoundWithPermission(permissionType, permissionTrack);
                    }
                } else {
                    permissionType = -1;
                    permissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	// figure out what to update in the UI based on what's in the playlist variable
	private void updateNowPlaying() {
		// The seek bar is looked up again on each call because onStop nulls it. When the service
		// plays this list, the bar, the time labels and the title follow the service, and the
		// updater is scheduled while it is playing. Otherwise every control resets to idle.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if( seekBar != null ) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the label only when no label is cached yet, no
					// text is set, or the label shows no_track, so error or now-playing text is
					// not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 is shown as 0:00 with an empty bar, and a duration of -1 is
					// shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek. A drag made while the service plays another list
				// moves only the clock label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service position once per second and reschedules itself only while the service is
	 * playing, so the loop ends on pause, stop or unbinding.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if( audioService == null ) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if( currentPosition != -1 ) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if( audioService.isPlaying() ) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * -1 means no autoplay request. It is set from the launching intent and consumed by
	 * refreshList or onServiceConnected, whichever sees the service and list first.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Seeds the manager with an empty list that carries the id, modes and owner class, then asks
	 * it to expand the resource arrays into that list and save the result to the JSON file. The
	 * refresh spinner runs until the EXPANDED or ERROR broadcast stops it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540483_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio540483/playlist_0";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio540483_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540483_track_files);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540483_track_titles);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540483_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540483_track_types);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540483_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

		startRefreshProgress();
	}

	/**
	 * The adapter is created once and after that only receives the new playlist. Autoplay runs
	 * only when the service is stopped, or is paused on a different list.
	 */
	private void refreshList() {
		if( playlistView == null ) {
			return;
		}
        if( playlistView.getAdapter() == null ) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540483));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is restored after the adapter has its data, so the target row
        // exists.
        restoreScroll();

		if( playlist != null && audioService != null ) {

			// An autoplay index starts only if the service is stopped, or is paused on a different
			// list; either way the request is then consumed. A service that is playing anything
			// keeps playing.
			if( autoPlayTrack >= 0 ) {
				boolean playingCurrent = playlist.matches(audioService.getPlaylist());

				if( audioService.isStopped() || (audioService.isPaused() && !playingCurrent) ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if( resumeFromStart ) {
				// start playing the first track (if any)
				boolean playingCurrent = playlist.matches(audioService.getPlaylist());

				if( audioService.isStopped() || (audioService.isPaused() && !playingCurrent) ) {
					playTrack(0);
				}
			} else {
				return;
			}
			resumeFromStart = false;
		}
    }

    /**
     * Sets the local current index, hands the list to the service and sends a play intent carrying
     * the index. If the service is not bound yet, it is bound with that intent so
     * onServiceConnected refreshes the screen; otherwise the screen refreshes now. Nothing is sent
     * when the adapter has no item at the index or no service is bound.
     */
    private void playTrack(int index) {
        if( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		final AudioItem entry = (adapter != null ? adapter.getItem(index) : null);
        if( entry != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if( !serviceBound ) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

	/**
	 * Background pass that reconciles the cache records of this playlist's tracks with the files
	 * on disk and the player's state. doInBackground returns true when any record changed, and
	 * onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio540483 owner;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean dirty = (Boolean)result;
			
			if( !isCancelled() && dirty ) {
				if( owner.playlistView != null ) {
					RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			if( owner.playlist != null && owner.audioCacheService != null ) {
				// With caching disallowed, every file check below fails: pinned items are unpinned
				// and downloaded ones are reset to NONE.
				boolean cacheAllowed = NetworkPolicy.allowsCache();
				boolean queueAllowed = NetworkPolicy.canDownload();

				int i, count;

				if( owner.audioService != null ) {
					AudioItem currentItem;
					boolean matched = owner.playlist.matches(owner.audioService.getPlaylist());
					if( matched ) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						// When the service plays another list, matched is false, so the status
						// updates below that require matched do not run for any item.
						currentItem = AudioItem.empty();
					}

					count = owner.playlist.size();
					for( i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem item = owner.playlist.getItem(i);
						if( item == null ) {
							continue;
						}

						String uri = item.uri;
						boolean sameItem = item.isSameAs(currentItem);

						if( owner.audioCacheService.isTracked(uri) ) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							// A pinned record whose file is gone, or whose file name is empty, is
							// unpinned. An unpinned DOWNLOADED record is pinned if its file exists
							// and is otherwise reset to NONE.
							if( cacheItem.pinned ) {
								boolean good = false;
								if( cacheAllowed
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 ) {
									File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
									good = file.exists();
								}
								if( !good ) {
									owner.audioCacheService.setItemFlag(uri, false);
									result = true;
								}
							} else {
								if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean good = false;
									if( cacheAllowed
											&& owner.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 ) {
										File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
										good = file.exists();
									}
									if( good ) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;
							// QUEUED records start downloading only when downloads are allowed and
							// the item is cacheable and not a live stream. Records left marked
							// PLAYING or STREAMING for any track other than the current one are
							// marked STOPPED.
							if( queueAllowed && state == CacheItem.CacheState.QUEUED ) {
								if( item.isCacheable() && !item.trackType.isLiveStream() ) {
									owner.audioCacheService.download(item.uri);
								}
							} else if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
								if (matched && sameItem) {
									// still the track being played
								} else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The current track's record is set to STREAMING, PLAYING or PAUSED from
						// the service; when the service is neither playing nor paused, the record
						// is left as it is.
						if( matched && sameItem ) {
							CacheItem.CacheState cacheState;
							if( owner.audioService.isPlaying() ) {
								if( owner.audioService.isStreaming() ) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
                            } else if( owner.audioService.isPaused() ) {
								cacheState = CacheItem.CacheState.PAUSED;
							} else {
                                continue;
                            }
							
							owner.audioCacheService.setItemStatus(uri, cacheState);
							result = true;
						}
					}
				} else {
					// Without a bound audio service, only the file checks run; no download is
					// queued and no playback state is touched.
					count = owner.playlist.size();
					for( i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem item = owner.playlist.getItem(i);
						if( item == null ) {
							continue;
						}
						
						String uri = item.uri;

						if( owner.audioCacheService.isTracked(uri) ) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							
							if( cacheItem.pinned ) {
								boolean good = false;
								if( cacheAllowed
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 ) {
									File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
									good = file.exists();
								}
								if( !good ) {
									owner.audioCacheService.setItemFlag(uri, false);
									result = true;
								}
							} else {
								if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean good = false;
									if( cacheAllowed
											&& owner.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 ) {
										File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
										good = file.exists();
									}
									if( good ) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}
	}

	/**
	 * Builds "listening to" text. Title "T" with artist "A", album "B" and year "Y" gives "T (A,
	 * B, Y)"; with album "B" alone it gives "T (B)". A uri is appended after a space. With no
	 * title, the bare uri is used, and a null item leaves the text empty inside the format.
	 */
	private String describeTrack(AudioItem item) {
		String info = "";
		if( item != null ) {
			String title = item.title;
			if( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if( hasArtist || hasAlbum || hasYear ) {
					String detailedTitle = title + " (";
					if( hasArtist ) {
						detailedTitle += artist;
						if( hasAlbum ) {
							detailedTitle += ", " + album;
						}
						if( hasYear ) {
							detailedTitle += ", " + year;
						}
					} else {
						if( hasAlbum ) {
							detailedTitle += album;
							if( hasYear ) {
								detailedTitle += ", " + year;
							}
						} else {
							if( hasYear ) {
								detailedTitle += year;
							}
						}
					}
					title = detailedTitle + ")";
				}
				
				if( item.hasUri() ) {
					if( title.length() > 0 ) {
						title += " ";
					}
					title += item.uri;
				}
					
				info = title;
			} else {
				String uri = item.uri;
				if( uri != null && uri.length() > 0 ) {
					info = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, info);
	}

	/**
	 * Checks, in order, for mounted external storage, a valid index, a non-stream item and, for
	 * ringtones, a phone. It then hands the item, its playlist folder and the sound type to
	 * SetRingtoneService; each failed check shows a toast that names the type instead.
	 */
	private void setSound(int index, int setType) {
		if( !isExternalStorageMounted() ) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(setType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if( playlist != null ) {
			AudioItem item = null;
			if( playlist.isValidIndex(index) ) {
				item = playlist.getItem(index);
			}
			if( item != null ) {
                if( item.trackType.isLiveStream() ) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(setType)), Toast.LENGTH_LONG).show();
				} else {
					if( !hasPhone() && setType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE", setType);

						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setSound passes and throws for any other
	 * value.
	 */
	private String getTypeName(int setType) {
		String name = "";
		switch( setType ) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + setType);
		}
		return name;
	}

	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Play hands the list to the service and starts the current index, or 0 when there is no list.
	 * Prev and next go to the service when it plays this list; otherwise they move the local
	 * current index and redraw. The indicators toggle shuffle and cycle repeat through OFF,
	 * ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public void onClick(final View v) {
		int id;
		if( v != null ) {
			id = v.getId();
		} else {
			return;
		}

		if( id == R.id.play ) {
			if( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if( id == R.id.pause ) {
			if( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if( id == R.id.stop ) {
			if( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if( id == R.id.prev ) {
			if( isPlayingCurrentPlaylist() ) {
				// isPlayingCurrentPlaylist guarantees a non-null audioService here.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if( id == R.id.next ) {
			if( isPlayingCurrentPlaylist() ) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if( playlist != null ) {
				playlist.advance(Playlist.TrackAdvance.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if( id == R.id.indicator_shuffle ) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if( id == R.id.indicator_repeat ) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch( repeatMode ) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon and applies the inactive tint; SHUFFLE only recolours the current
	 * icon. Any other mode takes the same fallback as SEQUENTIAL.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( indicatorShuffle == null ) {
			return; // not showing the view
		}

		boolean applied = false;
		int id = R.drawable.ic_shuffle_black_24dp;
		switch( shuffleMode ) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(id));
				indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				applied = true;
				break;

			case SHUFFLE:
				indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				applied = true;
				break;
		}

		if( !applied ) {
			indicatorShuffle.setImageDrawable(getResources().getDrawable(id));
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the single-repeat icon with the active tint, ALL_TRACKS keeps the plain
	 * repeat icon with the active tint, and OFF or an unmatched mode uses the plain icon with the
	 * inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if( indicatorRepeat == null ) {
			return; // not showing the view
		}

		boolean applied = false;
		int id = R.drawable.ic_repeat_black_24dp;
		switch( repeatMode ) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(id));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				applied = true;
				break;

			case ONE_TRACK:
				id = R.drawable.ic_repeat_one_black_24dp;
				indicatorRepeat.setImageDrawable(getResources().getDrawable(id));
				indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				applied = true;
				break;

			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(id));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				applied = true;
				break;
		}

		if( !applied ) {
			indicatorRepeat.setImageDrawable(getResources().getDrawable(id));
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * The stored preference wins, and it defaults to OFF when the key is absent; the playlist, the
	 * service and OFF are consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if( repeatMode == null ) {
			if( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the local list, redraws the indicator and persists it
	 * with a synchronous commit; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if( shuffleMode == null ) {
			if( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else if( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The local list is reshuffled. The service's list is shuffled separately only when sameAs
	 * reports it differs from ours.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Switching to SEQUENTIAL only changes the mode fields and does not restore any order.
		// With no local list, the service's list is shuffled unconditionally.
		if( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		if( audioService != null ) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if( audioPlaylist != null ) {
				audioPlaylist.shuffleMode = shuffleMode;
				if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
					if( playlist != null ) {
						boolean different = !audioPlaylist.sameAs(playlist);
						if( different ) {
							audioPlaylist.shuffle();
						}
					} else {
						audioPlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                // Shuffle is stored under the PLAYLIST_MODE key in the same named file as repeat.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
	}

	/**
	 * The scroll index lives in the activity's own getPreferences file, while the repeat and
	 * shuffle keys live in the named file returned by getPrefs.
	 */
	private static final String KEY_SCROLL_INDEX = "listIndex";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev842139.app982151.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to the first row when no position was saved.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if( prefs != null ) {
			int index = prefs.getInt(KEY_SCROLL_INDEX, 0);
			if( layoutManager != null ) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * When nothing is stored, the default is OFF. Enum valueOf throws if the stored string is not
	 * a constant name of RepeatMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			String value = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			String value = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
	 * playlist's player state and current index under their own keys.
	 */
	private void saveState() {
		if( layoutManager == null ) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if( index == RecyclerView.NO_POSITION ) {
			index = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putInt(KEY_SCROLL_INDEX, index);
				if( playlist != null ) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The predicate most control paths use to decide whether the service is playing this screen's
	 * list; it is false whenever either side is null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * The manager reads the list from its static current slot, so setCurrentPlaylist must be
	 * called before the save request is sent.
	 */
	private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540483.PlaylistManager.action.SAVE", null, this, Audio540483_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540483_playlist.json");

        Audio540483_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

	/**
	 * Below API 23 (M) there is no runtime write-settings check, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canSetSound = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canSetSound = Settings.System.canWrite(this);
		}
		return canSetSound;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules out
	 * ringtones.
	 */
	private boolean hasPhone() {
		final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * Before the menu exists, refreshItem is null, so the request is recorded for
     * onCreateOptionsMenu to apply.
     */
    private void startRefreshProgress() {
        if( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so quick successive taps replace its text instead of stacking separate
     * toasts.
     */
    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 derives the active colour from the toolbar theme's control colour and keeps the previous
     * value if the theme attribute resolves to 0. The inactive colour is derived from the active
     * one through the same theme. The transport controls and labels get the active colour, and
     * both indicators get the inactive one.
     */
    private void applyColors(int bodyTextColor) {
		if( bodyTextColor == -1 ) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if( theme != 0 ) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = bodyTextColor;
		}

		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if( theme != 0 ) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if( playButton != null ) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if( pauseButton != null ) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackLabel = (TextView)findViewById(R.id.track_title);
		if( trackLabel != null ) {
			trackLabel.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if( timeCurrent != null ) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if( prevButton != null ) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if( nextButton != null ) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if( indicator != null ) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if( indicator != null ) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if( timeTotal != null ) {
			timeTotal.setTextColor(activeColor);
		}
	}

	// ContextMenuListener methods

	@Override
	public void onItemClick(int index) {
		// Negative indexes from the adapter are ignored; any other index starts that track.
		if( index < 0 ) {
			return;
		}

		playTrack(index);

		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action and the item id carries the track index, which
		// onContextItemSelected decodes. The info entry is added only for a non-null item, and the
		// ringtone entry only on devices with a phone.
		if( playlist == null || !playlist.isValidIndex(index) ) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if( item != null ) {
			menu.setHeaderTitle(item.title);
			int groupId = 6;
			menu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if( ringtoneMenuEnabled && hasPhone() ) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if( notificationMenuEnabled ) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if( alarmMenuEnabled ) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if( shareMenuEnabled ) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateContextMenu; -1 is passed to the
		// superclass unhandled.
		final int index = item.getItemId();

		if( index == -1 ) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null, pendingIntent = null;
		switch( item.getGroupId() ) {
			// Groups 1 to 3 go straight to the storage permission stage when settings can be
			// written; otherwise they first ask for write-settings access.
			case 1:
				if( ringtoneMenuEnabled ) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if( notificationMenuEnabled ) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if( alarmMenuEnabled ) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if( shareMenuEnabled ) {
					if( playlist != null ) {
						AudioItem entry = playlist.getItem(index);
						if( entry != null ) {
							String info = describeTrack(entry);
							if( info.length() == 0 ) {
								info = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if( intent != null ) {
						startActivity(intent);
					}
				}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// lookup for it.
			case 6:
				if( playlist != null ) {
					AudioItem entry = playlist.getItem(index);
					if( entry != null ) {
						gettingTrackInfo = entry;
						showDialog(3);
					}
				}
				break;

			case 11:
				if( playlist != null ) {
					AudioItem entry = playlist.getItem(index);
					if( entry == null || !entry.isCacheable() || entry.trackType.isLiveStream() ) {
						break;
					}

					// Separate request codes keep the play PendingIntent and the playlist-load
					// PendingIntent distinct from each other.
					int code = RequestCodes.next();
					Playlist pendingList = playlist;
					String title = entry.title;
					pendingIntent = new Intent("com.mivorio.dev842139.app982151.audio.action.PLAY", null, this, AudioService.class);
					pendingIntent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", index);
					pendingIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
					if( pendingList != null ) {
						pendingIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_ID", pendingList.id);
					}
					pendingIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_MANAGER_PREFIX", Audio540483_PlaylistManager.getActionPrefix());
					if( title != null && !title.isEmpty() ) {
						pendingIntent.putExtra("com.mivorio.dev842139.app982151.extra.TITLE", title);
					}

					Intent loadIntent = Audio540483_PlaylistManager.createLoadIntent(this, "Audio540483_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					pendingIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);


					// The play PendingIntent carries the track index, the playlist id, the manager
					// prefix, the title and a nested intent that reloads the playlist file, so
					// whoever fires it has what it needs to load the list and start this track.
					PendingIntent action = PendingIntent.getService(this, code, pendingIntent, 0);
					if (action != null) {
						if (audioCacheService != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with autoplay enabled and the PendingIntent attached is sent
							// to the service.
							audioCacheService.downloadItem(entry.uri, false, true, action);
						} else {
							intent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", entry.uri);
							intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT", action);
							startService(intent);
						}

						getEventAction();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 12:
				if( playlist != null ) {
					AudioItem entry = playlist.getItem(index);
					if( entry == null || !entry.isCacheable() || entry.trackType.isLiveStream() ) {
						break;
					}

					// Groups 12, 13 and 19 download, cancel or delete the track's cache entry,
					// either through the bound cache service or, where that is missing, through an
					// intent; cancel needs a bound service.
					if( audioCacheService == null ) {
						intent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", entry.uri);
						intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(entry.uri);
					}
				}
				break;

			case 13:
				if( playlist != null && audioCacheService != null ) {
					AudioItem entry = playlist.getItem(index);
					if( entry != null ) {
						audioCacheService.cancelDownload(entry.uri);
					}
				}
				break;

			case 19:
				if( playlist != null ) {
					AudioItem entry = playlist.getItem(index);
					if( entry != null ) {
						if( audioCacheService == null ) {
							intent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", entry.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(entry.uri);
						}
					}
				}
				break;

			case 16:
				if( audioService != null && playlist != null ) {
					boolean sameCurrentList = playlist.matches(audioService.getPlaylist());
					// Pause and stop act only when the service plays this list and the index is
					// the current one.
					if( sameCurrentList && playlist.isCurrentIndex(index) ) {
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);

				getEventAction();
				getActivityTitleForAnalytics();
				break;

			case 17:
				if( audioService != null && playlist != null ) {
					boolean sameCurrentList = playlist.matches(audioService.getPlaylist());
					if( sameCurrentList && playlist.isCurrentIndex(index) ) {
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if( audioService != null && playlist != null ) {
					boolean sameCurrentList = playlist.matches(audioService.getPlaylist());
					boolean refreshList = false;
					// Restart on the current track seeks the service to 0. Either branch resets
					// the stored progress when a cache service is bound, and the list redraws so
					// the row reflects the reset.
					if( sameCurrentList && playlist.isCurrentIndex(index) ) {
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						audioService.seekTo(0);
						if( audioCacheService != null ) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						refreshList = true;
					} else {
						if( audioCacheService != null ) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							refreshList = true;
						}
					}
					if( refreshList ) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	
}
