/*
 * Lists audio tracks in a RecyclerView and drives a bound AudioService by sending it action
 * intents, while AudioServiceReceiver turns the service's local broadcasts back into seek bar,
 * time, title and play/pause updates. The list is either built at once from resource arrays or
 * loaded, expanded and saved as JSON by Audio540529_PlaylistManager, which hands it over through
 * its static current playlist plus a broadcast. Shuffle and repeat modes persist in shared
 * preferences and are copied into both the local and the service playlist. Row menus set sounds
 * after permission checks, share, show track info or drive AudioCacheService. onStart binds and
 * registers; onStop saves, unbinds and unregisters.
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
import android.content.res.Resources;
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
 * Serves as the click listener for the transport buttons, as the row tap listener and as the row
 * context menu builder for its own PlaylistAdapter, so all three callbacks reach the same playlist
 * and service fields.
 */
public class Audio540529 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; only isParentReachable consults it, with the "material" key.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo once, and both share paths use it
     * for the app name when nothing better describes the track.
     */
    int appNameRes = -1;

    private int toolbarColor;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a write-settings or storage permission
     * detour is in progress, and -1 otherwise; dialog cancels, refusals and permission results
     * reset it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Carries the playlist position chosen in the context menu, which setAudioAs later receives as
     * its position argument; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the text of the one already on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Mirror of the text last given to setTrackTitle; it survives rotation through instance state
     * and is compared with the no_track string to decide whether a fresh title may overwrite it.
     */
    private String statusText;

    /**
     * Tints for enabled controls and for idle shuffle/repeat indicators; both start equal and are
     * recomputed by applyColorTheme from the toolbar theme or a swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true only in onServiceConnected; bindPending is raised before each
     * bindService call so onStart does not bind a second time while a connection is still on its
     * way, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on the matching groups.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the options menu share item is pinned to the toolbar with an icon; when false it
     * is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Flipped by the blinker runnable on every tick to alternate the current-time label between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it;
     * showTrackInfo and the track info error and fallback paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is registered with this local manager in onStart and unregistered in onStop; a
     * non-null receiver field means it is currently registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The list this screen shows; onServiceConnected may replace it with the service's own object
     * when the two match, so both sides then share one current index.
     */
    private Playlist playlist;

    /**
     * Track position from the AutoPlayTrack extra on a fresh start, -1 for none; it is consumed
     * once, by refreshPlaylistView or onServiceConnected, whichever finds the service and the
     * playlist ready first.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service is ready; onCreate clears it, and the connection
     * and list refresh reset it after acting on it.
     */
    private boolean playFirstOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item captured by onCreateOptionsMenu; null while the menu is not built or when the
     * refresh action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it then; saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Track info dialog content is kept in fields so onPrepareDialog can rebuild the dialog and
     * onSaveInstanceState can carry it across rotation; trackInfoScrollY restores the scroll
     * offset of the description.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata lookup is in flight; while non-null, onSaveInstanceState stores it
     * and onCreate treats the dialog as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Stream URL whose status lookup is skipped; isNewTrackUrl compares against it, and it is
     * saved in instance state under the LastBad7Html key.
     */
    volatile String lastFailedUrl;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingTask;

    /**
     * Builds the controls, chooses how the playlist is obtained and restores dialog state. The
     * branch depends on whether the playlist manager is already busy: when busy, the list arrives
     * later through PlaylistManagerReceiver; otherwise an expandable list is requested with
     * loadPlaylist, and a fixed one is built here directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540529_activity_title);

        // Get music buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub; setInflatedId(NO_ID) leaves the inflated root with
        // the id from its own layout, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; each lookup is skipped when the field is already set.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat all route into onClick, which switches on the view
        // id; missing buttons are simply not wired.
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // get the recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // R.id.recycler must exist in audio_main; the calls above dereference it without a check.
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still -1, so a value that is already set is kept.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean restoringTrackInfo;
        // On recreation the track info dialog state, the saved title and the menu flags come back
        // from the bundle under the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in flight also counts as restoring, so the playlist load below is
            // asked for a max age of 0 instead of one day.
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown immediately so the bar does not sit empty until the
            // service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh launch; after a rotation the bundle is present and the
        // autoplay request is not repeated.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is neither loading nor expanding, this activity starts the work itself;
        // otherwise it waits for the manager's broadcast.
        if (!Audio540529_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540529_track_types, R.array.Audio540529_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead when the track
                // info dialog is showing or being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 *  60 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is assembled synchronously from the four
                // resource arrays with the stored shuffle and repeat modes, and the adapter is
                // attached at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio540529/playlist_8";
                builder = builder.withResources(this,
                        R.array.Audio540529_track_files,
                        R.array.Audio540529_track_titles,
                        R.array.Audio540529_track_descriptions,
                        R.array.Audio540529_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // we expect to be saved/loaded
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh start; on recreation the flag
                // restored from the bundle stands.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540529_track_types, R.array.Audio540529_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion, the refresh spinner is requested; it starts now or
            // once the options menu is built.
            if (Audio540529_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // this makes the hardware volume keys default to audio volume, instead of ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdLoader fills the content ad container; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation at creation time is kept in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the control colour from the toolbar theme rather than
        // from a swatch.
        applyColorTheme(-1);
    }

    /**
     * Filled lazily by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Title and type handed to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the shared activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 carries no swatch colour, so the controls keep their background; the
     * foreground is passed on, and applyColorTheme treats -1 the same way by falling back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(foregroundColor);
    }

    /**
     * Request code 50 is the write-settings screen opened by setSoundWithWriteSettings. The result
     * code is not consulted; canWriteSettings decides. When writing is now allowed and a request
     * is pending, the flow resumes in setSoundWithPermission with the stored code and position;
     * when it is still refused, both pending fields are reset. Other codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                    setSoundWithPermission(pendingPermissionRequest, pendingRingtoneType);
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 are the storage permission requests made by setSoundWithPermission for
     * ringtone, notification and alarm; a grant runs setAudioAs on the remembered position. An
     * empty result array counts as refusal.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String permissions[], int[] grantResults) {
        switch (permsRequestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including codes handed to super, so a
        // later request never reuses an old position.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Fills the track info fields and swaps the progress dialog (id 3) for the info dialog (id 2).
     * The work runs in a Runnable posted to handler, so the dialog calls happen on the handler's
     * thread whatever thread calls this. trackInfoTask and pendingTrackInfoItem are cleared first
     * so onSaveInstanceState stops treating the lookup as in flight.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        // handle the shoutcast status (or lack of it)
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // StreamStatus.empty() is compared by reference, so only that shared instance,
                    // or null, selects the plain branch.
                    if (status != null && status != StreamStatus.empty()) {
                        // The song title is appended after a blank line: item "Radio" with song
                        // "Tune" gives "Radio", an empty line, then "Tune"; an empty song title
                        // leaves just the item title.
                        trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + eol + eol + status.getSongTitle() : item.title;
                        // Online state, current and unique listeners, peak, maximum and bitrate
                        // are built from string resources, one per line, and shown in the
                        // shoutcast section of dialog 2.
                        StringBuilder builder = new StringBuilder(getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_peak_listeners, status.peakListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_max_listeners, status.maxListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_bitrate, status.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups carry no tag data, so artist, album and year are blanked and
                    // their sections are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset so the new dialog opens at the top; showDialog(2) then
                    // runs onPrepareDialog, which copies these fields into the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track info lookup.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Resets the track info dialog so that it opens at the top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the share text for a track. With a title, album, artist and year follow in brackets,
     * comma-separated and skipping blanks, then the URI when hasUri is true: title "Song", album
     * "Live", year "1999" gives "Song (Live, 1999)" followed by a space and the URI. Without a
     * title only the URI is used. The result is always wrapped in the listening_to format, so a
     * null item still yields that format with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist)
                            description += ", " + artist;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.hasUri())
                    description += (description.length() > 0 ? " " : "") + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Used when the app may not modify system settings. The code and position are stored first,
     * then a confirm dialog explains the need; OK opens the system write-settings screen for this
     * package with request code 50, handled in onActivityResult, while Cancel, back or any other
     * button clears the pending pair.
     */
    private void setSoundWithWriteSettings(final int permsRequestCode, final int ringtoneType) {
        pendingPermissionRequest = permsRequestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app982151"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Second gate after write-settings: external storage write permission. If it is missing,
     * either a rationale dialog leads to requestPermissions or the request is made directly;
     * either way the flow continues in onRequestPermissionsResult with the same code, and the
     * pending pair stays set until then. If granted, code 1, 2 or 3 maps directly to its
     * RingtoneManager type and setAudioAs runs now.
     */
    private void setSoundWithPermission(final int permsRequestCode, int ringtoneType) {
        pendingPermissionRequest = permsRequestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Uses the stored field, which equals permsRequestCode because it
                                // was assigned at the top of the method.
                                ActivityCompat.requestPermissions(Audio540529.this, permissions, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            } else {
                String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, permsRequestCode);
            }
            return;
        }
        // Any other code falls through without action, but the pending pair is still cleared
        // below.
        switch (permsRequestCode) {
            case 1:
                setAudioAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAge in milliseconds.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.action.LOAD", null, this, Audio540529_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540529_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * False for a null URL and for the URL held in lastFailedUrl; onPrepareDialog uses it to
     * choose between a fresh stream status lookup and showing an empty status straight away.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a back
     * press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and toasts message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                aPlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service list is not reshuffled when sameAs reports it as the local
                    // list, which was already shuffled just above. With no local list, it is
                    // always shuffled.
                    boolean shouldShuffle = playlist != null ? !aPlaylist.sameAs(playlist) : true;
                    if (shouldShuffle)
                        aPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same order as setShuffleMode: the service is told through its setRepeatMode, the local
     * playlist field is set, the indicator is redrawn, the mode name is stored under REPEAT_MODE
     * and message is toasted when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolours the player controls. A color other than -1 (a toolbar swatch) becomes the active
     * colour; -1 takes the control colour of the toolbar theme, and if that attribute resolves to
     * 0 the previous active colour stays. The inactive colour is derived from the active one
     * through the same theme. Transport icons, title and time labels get the active colour;
     * shuffle and repeat start inactive and are re-tinted by their update methods.
     */
    private void applyColorTheme(int color) {
        if (color != -1) {
            activeColor = color;
        } else {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeRes));
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * SHUFFLE tints the icon with the active colour and keeps its drawable; SEQUENTIAL and any
     * other mode restore the plain shuffle drawable with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            Resources r = getResources();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    imageButton.setImageDrawable(r.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    imageButton.setImageDrawable(r.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK swaps in the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the active colour; unknown modes take the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    color = inactiveColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    color = inactiveColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Takes the playlist position first and a RingtoneManager type second. It checks in order that
     * external storage is mounted, that a playlist exists, that the position yields an item, that
     * the item is not a live stream, and that a ringtone is set only on devices with telephony;
     * each failure shows its own long toast. On success SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setAudioAs(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Notification and alarm sounds pass even without telephony; only
                        // TYPE_RINGTONE needs a phone.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then asks the service to play that index with the local playlist
     * installed; without a service only the cursor moves. titleView is nulled so
     * refreshPlaybackUi, which rewrites the title only when titleView is null or the status is
     * empty or no_track, shows the new track's title. If the binding has dropped, bindService is
     * called again and the UI refresh waits for onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so a position the adapter
        // cannot resolve stops here after the cursor has already moved.
        AudioItem item = listAdapter != null ? listAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPendingPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Needs both the blinker and the time label; the label is forced visible because the blinker
     * may have stopped on an invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in startProgressWhenReady
     * and onCreateOptionsMenu replays it; otherwise the item's action view becomes the
     * refresh_progress layout at once.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the normal refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts in setAudioAs; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringRes);
    }

    /**
     * Item ids carry the playlist position and group ids the action: 1-3 set sounds, 4 shares, 6
     * shows track info, 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and 15
     * play, 16 pauses, 17 stops, 18 restarts, 19 deletes a cached file. onCreateContextMenu here
     * adds groups 1, 2, 3, 4 and 6. An id of -1 or an unknown group goes to super; each known
     * group returns true even when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    // If settings can already be written, the flow goes directly to the storage
                    // permission check; otherwise it detours through the write-settings screen
                    // first. Notification and alarm use the same two-step route.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, position);
                        else
                            setSoundWithWriteSettings(1, position);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, position);
                        else
                            setSoundWithWriteSettings(2, position);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, position);
                        else
                            setSoundWithWriteSettings(3, position);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The shared text is the item's description wrapped in
                                // listening_to, sent as text/plain through ACTION_SEND to
                                // whichever app the user picks.
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that id reads pendingTrackInfoItem to start the matching metadata
                            // lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only cacheable, non-live items can be downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // With flags 0, PendingIntent.getService returns any existing
                            // PendingIntent that has the same request code and a filter-equal
                            // intent, and extras do not count toward that equality, so it keeps
                            // the old extras; both PendingIntents here take their codes from
                            // RequestCodes.next() so that a code not used before carries this
                            // track's extras.
                            int requestCode = RequestCodes.next();
                            Playlist listItems = playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix, the title when present and a
                            // PendingIntent that loads the saved playlist, and is wrapped as the
                            // download's autoplay action.
                            Intent playIntent = new Intent("com.mivorio.dev842139.app982151.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                            if (listItems != null)
                                playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_ID", listItems.id);
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_MANAGER_PREFIX", Audio540529_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TITLE", title);
                            Intent loadIntent = Audio540529_PlaylistManager.createLoadIntent(this, "Audio540529_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service takes the request directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same URI and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Plain download without autoplay, through the bound service or a
                            // DOWNLOAD intent with AUTOPLAY set to false.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent route for it.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act on the service only when it holds a playlist
                        // matching the local one and the chosen row is its current index, so a
                        // long press on another row cannot pause whatever is playing.
                        boolean shouldAct = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (shouldAct) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean shouldAct = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (shouldAct) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean shouldAct = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // Restarting the current track seeks to 0 and resets any cached progress;
                        // on another row only the stored progress is reset, which needs the cache
                        // service. The adapter is redrawn whenever either happened.
                        boolean restart = false;
                        if (shouldAct) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            restart = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            restart = true;
                        }
                        if (restart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent intent = null;
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // for the URI is started.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            if (intent != null)
                                startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        String domain = "Audio";
        return domain.toLowerCase() + "_event";
    }

    /**
     * The buttons show the playing state only when the service is playing and holds the local
     * playlist, so playback of another list leaves the play button visible here. When both buttons
     * exist, exactly one is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play installs the local playlist in the service and asks it to start at
                        // the local current index, or at 0 without a playlist; with no service yet
                        // the tap does nothing.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null)
                            trackIndex = playlist.getCurrentIndex();
                        intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, previous and next are delegated to it;
                    // otherwise only the local cursor moves and the list is redrawn to mark the
                    // new row. isPlayingCurrentPlaylist being true guarantees audioService is
                    // non-null in the first branch.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.TrackAdvance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                    // toast naming the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                    // state.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * The SAVE intent carries only the file name, the same one loadPlaylist reads, so the list
     * itself is handed over through the manager's static setter before the service is started.
     * Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.action.SAVE", null, this, Audio540529_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540529_playlist.json");
        Audio540529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches a PlaylistAdapter on first use or points the existing one at the current playlist,
     * then restores the saved scroll row. With a service connected it also settles a pending
     * autoplay: autoPlayTrack takes precedence over playFirstOnConnect, and both requests are
     * cleared whether or not playback started.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter == null) {
            listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540529);
            recyclerView.setAdapter(listAdapter);
        } else {
            listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||. isStopped() alone triggers playback; otherwise
                    // the service must be paused and holding a different playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // Same precedence as above: stopped on its own is enough, while paused also
                    // needs a non-matching service playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrackAt(0);
                    }
                    playFirstOnConnect = false;
                }
            }
        }
    }

    /**
     * Installs newPlaylist in the service while carrying over what it is playing. If the service's
     * list is the same as the local one, the index search is skipped. Otherwise it must match
     * newPlaylist, or the method returns and the service keeps its list. The service's index is
     * kept when its item equals the service's current item; if not, that item is looked up in
     * newPlaylist by item, then by URI, so a hit at 5 gives index 5 and a miss gives -1.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                Playlist.logState();
                if (!aPlaylist.sameAs(playlist)) {
                    if (!aPlaylist.matches(newPlaylist))
                        return;
                    int newIndex = aPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(aPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOf(current.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // A failed lookup leaves newIndex at -1. The index is applied only when
                    // isValidIndex accepts it, so newPlaylist otherwise keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's player state moves onto the new playlist, so saveListPosition
                // stores it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts the manager's EXPAND action. A bare playlist with the fixed id and the stored modes
     * is published through setCurrentPlaylist first, and the intent names the four resource arrays
     * to fill it from, the JSON file name and a request to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540529_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio540529/playlist_8";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist p = builder.build();
        Audio540529_PlaylistManager.setCurrentPlaylist(p);
        serviceIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540529_track_files);
        serviceIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540529_track_titles);
        serviceIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540529_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540529_track_types);
        serviceIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540529_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Modes live in one private preferences file opened by name, separate from the per-activity
     * file that getPreferences returns for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app982151.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and service
     * fallbacks here are reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = prefs == null ? null : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // As with shuffle: OFF when nothing is stored, and valueOf throws if the stored name is
        // not a RepeatMode constant.
        Playlist.RepeatMode mode = prefs == null ? null : Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and -1 comes back, plus
     * the playlist's player state name and current index, in the activity's own preferences;
     * commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Builds the row long-press menu; every entry's item id is the row position, which
     * onContextItemSelected reads back. An invalid position or missing playlist gives an empty
     * menu, a null item drops the track info entry and uses the generic header, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Polls the service once a second while it is playing and moves the seek bar and current-time
     * label; a position of -1 shows 0:00. It stops rescheduling once the service is not playing or
     * the seek bar has been nulled by onStop, and refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    // -1 is passed directly to setProgress, which clamps it to 0.
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Connection to AudioService. On connect the service is taken from the binder, the UI is
     * refreshed, and the time label starts blinking if the service is paused on this playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            // Playlist hand-over: an empty service gets the local list; a service already holding
            // a matching list wins, and the local field and adapter switch to the service's object
            // so both share one index. Then a pending autoplay runs, autoPlayTrack before
            // playFirstOnConnect, and the indicators are redrawn from the stored modes.
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else {
                    if (playlist.matches(aPlaylist)) {
                        playlist = aPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(aPlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * True whenever the service holds a playlist matching the local one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Re-fetches the seek bar each time because onStop nulls it. When the service holds this
     * playlist, the bar is enabled, sized to the duration and set to the position, the title is
     * replaced only when the title view is uncached, no status is stored or it reads no_track, and
     * the updater starts while playing. Otherwise everything resets to 0:00, no_track and a
     * disabled bar, and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every refresh; only user drags seek, and only
                // while the service holds this playlist, though the time label follows the drag
                // whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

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
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both time labels are looked up once and cached; onStop does not clear them.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * statusText is updated even when the view is missing, so the latest title is still saved in
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Connection for AudioCacheService: on connect it records the service, marks it bound and
     * points it at its cache data files; disconnect clears the flag and pendingTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audio540529_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE blocks setting
     * a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Inflates the list menu, then shapes it from the flags: share is pinned to the toolbar or
     * removed, and refresh is kept and captured only when needRefreshAction is set. A spinner
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; unknown repeat modes check Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        subMenu.findItem(R.id.shuffle_mode_off) : subMenu.findItem(R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll row before expanding. Share prefers the service's now-playing title
     * and URI, then the local current item through describeItem, then the app name. Shuffle
     * entries leave handled false, so they also reach super; repeat entries count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // A title equal to no_track means nothing is playing, so it is not put into
                    // the shared text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri())
                        description += (description.length() > 0 ? " " : "") + currentItem.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeItem(currentItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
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
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }


    /**
     * Binds the audio service with a START intent unless already bound or binding, registers the
     * three receivers on the local broadcast manager when not yet registered, then refreshes the
     * playback UI, which shows the idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev842139.app982151.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app982151.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved here unless the manager is already saving or
     * expanding. The sync task is cancelled, the binding and receivers are released, the cached
     * title and seek views are dropped, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isSavingOrExpanding = Audio540529_PlaylistManager.isSavingOrExpanding(this);
            if (isSavingOrExpanding == false) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata lookup and drops the service reference before calling super.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll row and player state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror the ones onCreate reads. The scroll offset is read from the live dialog only
     * while it is showing; otherwise no offset is written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the stored modes, sync it into the service, redraw the list and
     * indicators, and hand it to the service when that service was idle or already on this list.
     * NOT_LOADED falls back to expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old local list; a service playing another list keeps it.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cPlaylist = Audio540529_PlaylistManager.getCurrentPlaylist();
                if (cPlaylist != null) {
                    playlist = cPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here; expansion was already asked to save itself
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After a load the controls are refreshed, and the time label blinks if the
                    // service is paused on this list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cPlaylist  = Audio540529_PlaylistManager.getCurrentPlaylist();
                if (cPlaylist != null) {
                    playlist = cPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev842139.app982151.Audio540529.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant; a
                    // missing status is ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds a
     * playlist matching the local one; broadcasts arriving at any other time are dropped at the
     * top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                // A null or unknown state name makes valueOf throw.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the new title, the pause button and a reset position; Paused
                    // starts blinking; Playing runs a full refresh; Stopped resets the position
                    // and blanks any real title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped :
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only when it is cached; the extra defaults to 0.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev842139.app982151.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. When the service is stopped and a real title is on
                // screen, the text becomes an empty string, so a stop blanks the title rather than
                // showing the old now-playing text.
                String text = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app982151.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a null message leaves the title as it is.
                String text = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheSyncTask syncTask;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods treat null as no service
     * and skip their work.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while null, cache actions fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each tick flips the current-time label's visibility using blinkVisible; it does nothing
     * while the label has not been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED re-runs expansion, SAVED reloads the file with a one-day (86,400,000
     * ms) max age, and other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio540529_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 *  60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Before API 23 (M) there is no write-settings permission to grant, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Set here and reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the track info fields into
     * trackInfoView; for dialog 3 it starts the metadata lookup for pendingTrackInfoItem, so each
     * showDialog(3) launches a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when its field is non-empty and hides all three otherwise;
                // an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted Runnable so it runs after the
                            // dialog lays out; before layout the content has no height to scroll
                            // into.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting track info
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams query the stream status unless the URL is lastFailedUrl, in
                    // which case the info dialog opens at once with an empty status.
                    if (item.trackType.isLiveStream()) {
                        if (isNewTrackUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            AudioLoadCallbacks task = new AudioLoadCallbacks(new Audio540529_StreamStatusListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio540529_TrackInfoCallback listener = new Audio540529_TrackInfoCallback(this, item);
                        // Bundled assets are opened as a file descriptor, prefixed with the
                        // playlist folder when one is set: folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3". Other items go to LocalMetadataTask by URI.
                        final boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio540529_ItemInfoRunnable(this, item));
                                }
                            }
                        } else {
                            LocalMetadataTask task = new LocalMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a rotation lost it, the progress
                    // dialog is dismissed with the unable_to_get_track_info toast.
                    if (handler != null) {
                        handler.post(new Audio540529_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates each managed dialog once; the platform keeps it and calls onPrepareDialog before
     * every show. Dialog 2 inflates trackInfoView, which the prepare step and onSaveInstanceState
     * reuse, and both dismissal paths clear showingTrackInfo so rotation does not reopen it.
     * Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case 3: // getting track info
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a new one; with no task running the cancel only
                // dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Background pass that reconciles AudioCacheService records with the files on disk and with
     * what the service is playing. The activity field must be set before execute, since
     * doInBackground dereferences it without a check. It returns whether anything changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio540529 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Network policy is read once per pass: cacheEnabled decides whether a cached file
                // counts, downloadEnabled whether queued items start downloading.
                boolean cacheEnabled = NetworkPolicy.allowsCache();
                boolean downloadEnabled = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // which each row is then compared against.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // The cancellation check runs before each row, so onStop's cancel(true)
                        // ends the loop at the next row.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            // Pinned items get setItemFlag(url, false) when caching is off or
                            // their file is missing. Unpinned DOWNLOADED items are flagged when
                            // the file exists and reset to NONE when it does not; both outcomes
                            // count as a change.
                            if (ci.pinned) {
                                boolean isCached = cacheEnabled && activity.cacheService != null
                                        && ci.fileName != null && ci.fileName.length() > 0
                                        && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                if (!isCached) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && activity.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (isCached)
                                        activity.cacheService.setItemFlag(url, true);
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = ci.state;
                            // QUEUED cacheable, non-live items start downloading when the network
                            // allows it; items left PLAYING or STREAMING that are not the
                            // service's current track are marked STOPPED.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrent) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves it
                        // unchanged.
                        if (isCurrentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no audio service, so cannot be a current item
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        // Untracked URLs are skipped; tracked ones get the same pinned and
                        // DOWNLOADED checks as above, but no queue or player-state updates.
                        if (!activity.cacheService.isTracked(url))
                            continue;
                        CacheItem ci = activity.cacheService.getItem(url);
                        if (ci.pinned) {
                            boolean isCached = cacheEnabled && activity.cacheService != null
                                    && ci.fileName != null && ci.fileName.length() > 0
                                    && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                            if (!isCached) {
                                activity.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {
                            if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cacheEnabled && activity.cacheService != null
                                        && ci.fileName != null && ci.fileName.length() > 0
                                        && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                if (isCached)
                                    activity.cacheService.setItemFlag(url, true);
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Unboxes the Boolean from doInBackground and redraws only when something changed and the
         * task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
