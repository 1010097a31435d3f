/*
 * Shows a track playlist with play, pause, seek, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist is built from string-array resources
 * in onCreate, or is loaded, expanded and saved by Audio540488_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers
 * three receivers; onStop saves the playlist, unbinds and unregisters them. Context menu actions
 * set ringtone, notification or alarm sounds through a settings and storage permission flow, share
 * tracks, show track info and handle cache downloads. Shuffle and repeat modes persist in
 * SharedPreferences and are applied to both the local and the service playlist.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Many callbacks below read the same fields
 * (playlist, audioService, cacheService), so each one null-checks them rather than assuming an
 * order of arrival.
 */
public class Audio540488 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached, passing the fixed key "material".
     */
    private static MivorioActivity.NavigationHelper navigationChecker = new MivorioActivity.NavigationHelper();
    private static boolean enabled = true;

    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it from AppInfo.
     */
    int appNameRes = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * refreshPlayerState overwrites the title only when this is null or equals the no_track
     * string, so text pushed by a NOW_PLAYING_TEXT_CHANGED broadcast is not replaced by the
     * service's plain track title. It is saved under "StatusText".
     */
    private String statusText;

    /**
     * Changed only when onToolbarSwatchReady receives a color other than -1; it then also becomes
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * choose between binding the service and refreshing the controls in place.
     */
    private boolean serviceBound;

    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy; nearly every
     * method checks it for null because clicks and broadcasts can arrive before the connection
     * does.
     */
    private AudioService audioService;
    /**
     * When null, the cache actions in onContextItemSelected send intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true and no explicit track is requested, refreshPlaylistView or the service connection
     * plays track 0 once and then clears it, so autoplay happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes from the PlaylistManager rather than straight from resources; it
     * decides whether onStop saves and onRestart reloads, and is kept under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * The playlist shown by this screen. It is replaced by the manager's playlist on load or
     * expand, and by the service's own object when the two match on connection, so that both then
     * share one instance.
     */
    private Playlist playlist;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner and clears it. Saved so a rotation during a refresh
     * keeps the spinner.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshPending;

    private MenuItem refreshMenuItem;

    /**
     * Created once and reused by showToast, so rapid shuffle or repeat toggles replace the text of
     * one toast instead of queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Color for active controls; stays 0xdfffffff until applyThemeColor finds a toolbar theme or
     * receives an explicit color.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Dimmer color for inactive shuffle and repeat indicators; starts equal to themeColor.
     */
    private int tintColor = themeColor;
    /**
     * Which sound the pending permission flow is for: 1 ringtone, 2 notification, 3 alarm, -1
     * none. It survives the trip through the system write-settings screen so onActivityResult can
     * resume the same request.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index paired with permissionRequestCode; -1 when nothing is pending. Both are reset
     * together after each grant, refusal or cancel.
     */
    private int permissionRequestExtra = -1;
    /**
     * Flipped by every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog changes to run after the current callback returns; created with the
     * activity, so posts run on the thread that created it.
     */
    private final Handler handler = new Handler();
    /**
     * True while dialog 2 (track info) is meant to be on screen; cleared by its OK button or by
     * cancelling. Saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This field and the five after it hold the text dialog 2 shows. onPrepareDialog reads them,
     * showTrackInfo fills them, and they are saved and restored by key so a recreated dialog shows
     * the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, read in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched for dialog 3. Saved as "GettingTrackInfo", so after
     * recreation onCreate treats a lookup as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result arrives.
     */
    MetadataTask pendingTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask syncTask;
    /**
     * A live stream whose uri equals this is not queried again when its info is requested. Being
     * volatile, each read sees the latest write from any thread. Saved under "LastBad7Html".
     */
    volatile String lastBadUri;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while one bind is in flight. onStop clears it along with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 for none. Read only on
     * a fresh start and cleared after one play attempt, so rotation does not replay it.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound = false;
    /**
     * This flag and the next three decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController cacheController;

    /**
     * Returns "audio_event": the fixed word lowercased plus a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage returns false, and
     * setRingtone then refuses with a storage message.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text for an item. With no title only the uri is used; with a title,
     * non-empty album, artist and year are appended in parentheses and the uri follows. Example:
     * title "Song", empty album, artist "Band", year "1999", uri "song.mp3" gives "Song (Band,
     * 1999) song.mp3" inside listening_to. A null item gives listening_to with an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty; inside them the present parts are joined by ", " in album, artist,
                // year order.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlaying = title;

                // In the titled branch the uri is appended only when hasUri() says so, whereas the
                // untitled branch checks the uri string itself.
                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }

        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types used below.
     */
    private String getRingtoneTypeName(int type) {
        int typeString;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeString = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeString = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeString);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and phone hardware when the type is ringtone. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type; each failed
     * check shows its own long toast.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.trackType.isLiveStream()) {
                        String ringtoneType = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
        } else {
            String ringtoneType = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     * This also hides the ringtone entry in onCreateContextMenu.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores null or empty messages; otherwise shows the text in the single reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A color of -1 means the control color of the toolbar theme is used. If that theme attribute
     * is missing, the previous themeColor stays, initially 0xdfffffff. tintColor is derived from
     * themeColor through getInactiveColor and equals themeColor when the attribute is missing.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeColor = color;
        }

        // tintColor starts as themeColor and is recomputed from the same toolbar theme lookup, so
        // it equals themeColor whenever that theme attribute resolves to 0.
        tintColor = themeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        // Play, pause, title, both time labels, previous and next get themeColor; each view is
        // looked up by id and skipped when the layout lacks it.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the inactive tint; updateShuffleIndicator
        // and updateRepeatIndicator switch them to themeColor when their mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * saved position. When both the playlist and the service exist, it settles a pending autoplay.
     * Returns at once when there is no recycler view.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540488);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean autoPlay = false;
            // Example: autoPlayTrack 3 with the service paused on another playlist plays track 3;
            // with the service playing anything, nothing starts. Either way the request is dropped
            // afterwards.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                // && binds tighter than ||, so this is true whenever the service is stopped.
                // Otherwise it is true only when the service is paused on a different playlist; a
                // service paused on this playlist stays paused.
                autoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a later refresh after a playlist
                // reload does not start playing again.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                autoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Re-finds the seek bar every call because onStop nulls it. When the service's playlist
     * matches this one, the bar, title, times and buttons are filled from the service; otherwise
     * everything is reset to its idle look and the list is redrawn.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and seekTo
                    // positions share the service's time unit.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getPosition();
                    String currentTime = "0:00";
                    // A position of -1 means the service has none yet; the bar then shows 0 and
                    // the label "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater keeps re-posting
                        // itself only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on each refresh. User drags seek the service only when it plays this
                // playlist, but the time label follows the thumb either way; programmatic progress
                // changes are ignored because fromUser is false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redraws the rows so none is left marked as the service's current or playing
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when both exist and this playlist matches the service's playlist, whether the service
     * is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Caches the label on first use; a missing view is skipped silently.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stops only when the current-time label is known, and forces it visible so it is not left
     * hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist;
     * otherwise play shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * latest text.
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
     * False for a null uri, so a live stream without a uri is never queried.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor; SEQUENTIAL and any other
     * mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int resColor = tintColor;

            switch (mode) {
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    resColor = themeColor;
                    break;
            }

            indicator.setColorFilter(resColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF resets the drawable with the inactive tint; ALL_TRACKS shows the plain repeat icon and
     * ONE_TRACK the repeat-one icon, both ending tinted with themeColor by the call after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int resColor = tintColor;

            switch (mode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    resColor = themeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    resColor = themeColor;
                    break;
            }

            indicator.setColorFilter(resColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on, then does the
     * same for the service playlist, which is reshuffled only when it is not sameAs the local one
     * so a shared playlist is shuffled just once. The mode is saved as "PLAYLIST_MODE" and the
     * optional message toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sameAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which reads the preference
                // first, sees the new mode at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, saves it as
     * "REPEAT_MODE" and toasts the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One private preferences file keyed by a fixed name holds the shuffle and repeat modes; the
     * scroll position instead uses the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app982151.AudioActivity", Context.MODE_PRIVATE);
    }

    // Saved preference first, then the playlist, then the service.
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode falls back to OFF when nothing is saved, so the playlist and service are
        // consulted only when getPrefs returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL;
     * the saved value or its default wins whenever preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadRepeatMode for the "PLAYLIST_MODE" key; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request, then asks the user before opening the system write-settings
     * screen for this package with request code 50; onActivityResult resumes from there. Declining
     * or cancelling clears both pending values.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int permissionRequestExtra) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRequestExtra = permissionRequestExtra;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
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
                                Audio540488.this.permissionRequestCode = -1;
                                Audio540488.this.permissionRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio540488.this.permissionRequestCode = -1;
                        Audio540488.this.permissionRequestExtra = -1;
                    }
                }
        );
    }

    /**
     * Below Android M writing settings needs no special grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Audio540488.this);
    }

    /**
     * Records the request, then checks the storage permission. Missing and needing explanation: a
     * confirm dialog precedes the system request. Missing otherwise: the system request is made at
     * once. Granted: the sound is set immediately. Example: choosing alarm on track 4 gives
     * requestCode 3, extra 4, and with storage granted calls setRingtone(4, TYPE_ALARM).
     */
    private void setAudioWithPermission(int requestCode, int extra) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestExtra = extra;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested when the user confirms.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio540488.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio540488.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio540488.this.permissionRequestCode = -1;
                                        Audio540488.this.permissionRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio540488.this.permissionRequestCode = -1;
                                Audio540488.this.permissionRequestExtra = -1;
                            }
                        }
                );
            } else {
                // The request code is the sound kind, so onRequestPermissionsResult can map the
                // answer back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(extra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(extra, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only on the direct path; the other paths clear it in their dialog callbacks
            // or in onRequestPermissionsResult.
            this.permissionRequestCode = -1;
            this.permissionRequestExtra = -1;
        }
    }

    /**
     * Codes 1 to 3 set the matching sound for the stored track index when the first result is a
     * grant; other codes go to the base class. The pending values are cleared in every case,
     * including refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    /**
     * Builds an empty playlist with the fixed id "Audio540488/playlist_1" and the current modes,
     * publishes it through the manager's static setter, then asks the manager to expand it from
     * the four resource arrays and save it to "Audio540488_playlist.json". The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540488_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio540488/playlist_1";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is published before startService, so it is in place when the manager
        // handles the intent.
        Audio540488_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540488_track_files);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540488_track_titles);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540488_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540488_track_types);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540488_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; onCreate passes
     * 0 instead of a day while track info is showing or pending. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.action.LOAD", null, this,
                Audio540488_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540488_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /**
     * The manager reads the playlist to save from its static slot, so it is set just before the
     * save intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.action.SAVE", null, this,
                Audio540488_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540488_playlist.json");
        Audio540488_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is not sameAs this screen's and does not match the new one,
        // the method returns before handing the new playlist over. Otherwise it looks for the
        // service's current track in the new playlist, by item and then by uri, copies the
        // service's player state, and hands the playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is set and still points at
                    // the service's current item; otherwise it is searched for in the new list.
                    // Example: the service is on item "b" at index 2 and the new list has "b" at
                    // 5, so the new playlist's current index becomes 5.
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3, the progress
     * dialog, starts the metadata lookup for pendingItem; the result later arrives through
     * showTrackInfo, which swaps the progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // An empty title shows the track_has_no_title string instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View aHead = trackInfoView.findViewById(R.id.artist_heading);
                    View aLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // For artist, album, year, stream status and description, the heading, its
                    // rule line and the text are shown only when the field is non-empty, so empty
                    // fields leave no blank rows.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (aHead != null) {
                            aHead.setVisibility(View.VISIBLE);
                        }
                        if (aLine != null) {
                            aLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (aHead != null) {
                            aHead.setVisibility(View.GONE);
                        }
                        if (aLine != null) {
                            aLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View lHead = trackInfoView.findViewById(R.id.album_heading);
                    View lLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lHead != null) {
                            lHead.setVisibility(View.VISIBLE);
                        }
                        if (lLine != null) {
                            lLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lHead != null) {
                            lHead.setVisibility(View.GONE);
                        }
                        if (lLine != null) {
                            lLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yHead = trackInfoView.findViewById(R.id.year_heading);
                    View yLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yHead != null) {
                            yHead.setVisibility(View.VISIBLE);
                        }
                        if (yLine != null) {
                            yLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yHead != null) {
                            yHead.setVisibility(View.GONE);
                        }
                        if (yLine != null) {
                            yLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View sHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View sLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shout = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sHead != null) {
                            sHead.setVisibility(View.VISIBLE);
                        }
                        if (sLine != null) {
                            sLine.setVisibility(View.VISIBLE);
                        }
                        if (shout != null) {
                            shout.setText(trackInfoShoutcast);
                            shout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sHead != null) {
                            sHead.setVisibility(View.GONE);
                        }
                        if (sLine != null) {
                            sLine.setVisibility(View.GONE);
                        }
                        if (shout != null) {
                            shout.setVisibility(View.GONE);
                        }
                    }
                    View dHead = trackInfoView.findViewById(R.id.description_heading);
                    View dLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descr = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dHead != null) {
                            dHead.setVisibility(View.VISIBLE);
                        }
                        if (dLine != null) {
                            dLine.setVisibility(View.VISIBLE);
                        }
                        if (descr != null) {
                            descr.setText(trackInfoDescription);
                            descr.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling earlier would be clipped to a view with no height yet.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (dHead != null) {
                            dHead.setVisibility(View.GONE);
                        }
                        if (dLine != null) {
                            dLine.setVisibility(View.GONE);
                        }
                        if (descr != null) {
                            descr.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams are queried for their stream status by uri; other tracks get a metadata
            // task reading an asset file descriptor or a local uri. Every branch records the task
            // so cancelling the progress dialog can stop it.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream whose uri equals lastBadUri is not queried again; its
                        // info is shown with empty metadata.
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            Audio540488_StreamStatusListener listener = new Audio540488_StreamStatusListener(this, item);
                            AudioLoadCallbacks task = new AudioLoadCallbacks(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio540488_TrackInfoCallback listener = new Audio540488_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted so the dialog is replaced after the current
                                    // preparation returns rather than during it.
                                    handler.post(new Audio540488_ItemInfoRunnable(this, item));
                                }
                            }
                        } else {
                            LocalMetadataTask task = new LocalMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example when the dialog is prepared again with
                    // nothing to fetch, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio540488_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Called with the lookup result. Pending state is cleared at once; the dialog swap is posted
     * so it runs after the current callback. It removes progress dialog 3, builds the title and
     * stream status text, resets artist, album and year, and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // The status block is built only for a status other than the shared
                    // StreamStatus.empty() instance, compared by reference.
                    if (status != null && status != StreamStatus.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = status.getSongTitle();
                        // Example: item title "Radio" and stream song "Tune" give "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value picks the online string; each following line
                        // formats listener counts and bitrate into its own resource string.
                        shoutcast = getString(status.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                status.currentListeners, status.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners,
                                status.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners,
                                status.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate,
                                status.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track info lookup.
     */
    void endTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Resets the track info dialog so that it opens at the top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the spinner action view and any pending request, so an onCreateOptionsMenu after this
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    // Without the refresh item yet, the animation is started once the menu is created.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540488_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static helper, passing this activity and the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls, list and restored state, then decides where the playlist comes from: a
     * load request to the manager for expandable playlists, a playlist built from resources for
     * the rest, or nothing new when the manager is already busy. It ends by setting the volume
     * stream, loading an ad, recording the rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540488_activity_title);

        boolean trackInfoPending = false;

        // The stub is inflated with NO_ID, so the inflated layout keeps the id from its own layout
        // file; if inflation yields nothing the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is looked up without a null check, so the layout must contain R.id.recycler;
        // later code calls recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // trackInfoPending becomes true when the info dialog was showing or a lookup was in
        // progress, which later makes the playlist load ask for age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // Launch extras are read only when there is no saved state, so a rotation does not repeat
        // the autoplay request.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded with a one-day age and the
        // refresh item enabled; a fixed playlist is built from the four resource arrays and shown
        // at once.
        if (!Audio540488_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540488_track_types,
                    R.array.Audio540488_track_files);
            if (playlistExpandable) {
                long ageMilliseconds = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending) {
                    ageMilliseconds = 0;
                }
                refreshPending = true;
                loadPlaylist(ageMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio540488/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio540488_track_files, R.array.Audio540488_track_titles,
                        R.array.Audio540488_track_descriptions, R.array.Audio540488_track_types);
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its result will arrive by broadcast; expandability is
            // computed only on a fresh start, since restored state already carries it, and the
            // spinner is restored when an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540488_track_types,
                        R.array.Audio540488_track_files);
                refreshPending = playlistExpandable;
            }

            boolean expanding = Audio540488_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // The rotation is read once here from the default display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Dialog 2 inflates a new info view each time it is created and keeps it in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; its OK button and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater layoutInflator = LayoutInflater.from(this);
                trackInfoView = layoutInflator.inflate(R.layout.audio_track_info, null);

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
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog discards it, so the next showDialog(3) creates a
                            // fresh one and onPrepareDialog starts a new lookup.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share item always in the bar when sharing is on and removes it otherwise. The
     * refresh item is kept only while refreshPending is set and then becomes the spinner target; a
     * spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is only kept when the playlist can be refreshed
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding and receiver removal
     * already happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and starts an expansion. Share builds the text from the
     * service's title and uri when it has a track, else from the playlist's current item, else
     * from the app name. Shuffle items leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder is not treated as a real title. Example: title
                    // "Song" and uri "song.mp3" give listening_to("Song") followed by " song.mp3".
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are accepted only once a playlist exists.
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
            case R.id.goto_current_track:
                // Scrolls so the current row is visible; without a current track a toast says so.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent carrying the service's own stop action and class.
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries matching the current shuffle and repeat modes, read through the
     * same preference-first lookups used elsewhere.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffles = shuffleItem.getSubMenu();
            if (shuffles != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffles.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffles.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeats = repeatItem.getSubMenu();
            if (repeats != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                repeatItem = repeats.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 has no track index, so it goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group ids 1 to 4 and 6 come from onCreateContextMenu; the other groups come from
        // menus built elsewhere. For every group the item id is the track index.
        switch (groupId) {
            // Groups 1 to 3 differ only in the sound kind passed on. With write-settings access
            // the storage permission flow starts directly; without it the settings grant is asked
            // for first, and onActivityResult continues with the same code and index.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares one track's formatted text as plain text; a missing playlist or item shows an
            // error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            // Records the item and shows progress dialog 3, whose preparation starts the metadata
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // For a cacheable, non-live track, builds a play intent for that index with the
            // playlist id, manager prefix and title, plus a pending load intent for the saved
            // playlist file. The play intent is wrapped in a pending intent and passed along with
            // the download, so playback can start once the file is downloaded.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // RequestCodes.next gives each pending intent its own request code, so
                        // these do not overwrite earlier pending intents with the same target.
                        int requestCode = RequestCodes.next();
                        Playlist playlistToNotify = playlist;
                        String audioTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev842139.app982151.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                        if (playlistToNotify != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_ID", playlistToNotify.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540488_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app982151.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio540488_PlaylistManager.createLoadIntent(this,
                                "Audio540488_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Downloads without autoplay; the bound cache service is called directly
                        // when present, otherwise an intent is sent to AudioCacheService.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app982151.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen track through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop act only when this row is the service's current track on
                        // this playlist; otherwise the service is left alone.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intentPause);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intentStop);
                        }
                    }
                }
                break;
            case 18:
                // Rewinds to the start. For the service's current track it seeks to 0 and clears
                // the cached progress; for any other track only the cached progress is cleared
                // when the cache service exists. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound cache service or by intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app982151.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app982151.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Marks the index as current, then plays only when the adapter has an item there and the
     * service is bound: the service gets this playlist and a play intent with the index. The title
     * view is dropped so the next refreshPlayerState reads the new title from the service.
     */
    private void playTrack(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);

            Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intentPlay.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", index);

            startService(intentPlay);

            trackTitleView = null;

            // Not bound yet: bind with the same play intent and let onServiceConnected refresh the
            // controls; otherwise refresh them now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intentPlay, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Updates the bar and label from the service's position and re-posts itself after 1000 ms
     * while the service is playing; once playback stops the loop ends until refreshPlayerState
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String currentTime = TimeFormatter.format(pos);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connection it refreshes the controls and starts blinking when the service is paused on
     * this playlist. It then syncs playlists: an empty service gets this one; a matching service
     * playlist replaces this screen's object; any other playlist is left alone. A pending autoplay
     * runs last, followed by indicator updates.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference and may be null; the checks below
            // allow that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerState();
            if (audioService != null && isServicePlayingPlaylist()) {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Both sides now share one playlist object, so current index and modes changed
                    // by the service show up in the list.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshPlaylistView, this plays the requested track regardless of the
                // service's current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service once connected and gives it the cache file names; a disconnect
     * clears the bound flag and the controller.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audio540488_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Alternates the current-time label between visible and invisible while playback is paused;
     * stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Saving the scroll here lets refreshPlaylistView restore it after any pause, not just after
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, reads the manager's last status: EXPANDED starts a new expansion
     * and SAVED reloads the file with a one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio540488_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless bound or binding,
     * and registers the service, ringtone and playlist-manager receivers. Each receiver is created
     * only when null, matching onStop, which unregisters and nulls it, so none is registered
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.mivorio.dev842139.app982151.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app982151.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives as well, so the controls show their idle state until
        // onServiceConnected refreshes them again.
        refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, unregisters the receivers and stops the spinner. The seek bar and
     * title view are dropped so the next refresh looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio540488_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding that is made or still pending is undone. Both flags are cleared so onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Play gives the service this playlist and the current index (0 without a playlist). Previous
     * and next go to the service when it is on this playlist, otherwise they only move the local
     * current track and redraw. Shuffle toggles; repeat cycles OFF to ONE_TRACK to ALL_TRACKS to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int vId = view.getId();
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intentPlay.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", trackIndex);
                    intentPlay.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                    startService(intentPlay);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intentPause);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
            } else if (vId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intentPrevious =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intentPrevious);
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
            } else if (vId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intentNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intentNext);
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
            } else if (vId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen; with access now granted and a request
     * pending, the storage step continues, otherwise the pending request is dropped. Every result
     * then goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    int pendingRequestCode = permissionRequestCode;
                    int trackIndex = permissionRequestExtra;
                    if (pendingRequestCode != -1 && trackIndex != -1) {
                        setAudioWithPermission(pendingRequestCode, trackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestExtra = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The info dialog's scroll is read from its view only while it is showing; all other trackInfo
     * fields are saved as they stand, including nulls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Scrolls to the first fully visible row saved by saveScrollPosition, or to row 0 when none
     * was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int playlistIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(playlistIndex);
            }
        }
    }

    /**
     * No fully visible row gives -1, which is stored as 0. The playlist's player state name and
     * current index are written alongside the row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int playlistIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (playlistIndex == -1) {
                playlistIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", playlistIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row without an adapter position, are ignored.
        if (index < 0) return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row: info in group 6, then ringtone, notification,
     * alarm and share in groups 1 to 4, each item id being the row index that
     * onContextItemSelected reads back. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace this screen's
     * playlist, keep the current modes, go to the service and refresh the list; a playlist not
     * loaded triggers an expansion; an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service is updated only when it
                // has no playlist or one matching the old local playlist.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio540488_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Each freshly loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerState();
                    // A service paused on this playlist makes the time label blink again.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio540488_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982151.Audio540488.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status text is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's broadcasts into control updates. Every broadcast is ignored while
     * the service's playlist does not match this one, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) return;

            if ("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service blanks a real title but leaves the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole player state, which also restarts the
                        // progress loop.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a real text arriving while the
                // service is stopped and a title is showing blanks the title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position moves both the bar and the label; a missing extra reads
                // as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app982151.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982151.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title.
                String message = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings cache entries for every playlist item in line with the files on disk and with the
     * service's playback, off the main thread. It returns whether anything changed, and
     * onPostExecute then redraws the list. Its loops stop early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio540488 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAllowed = NetworkPolicy.allowsCache();
                boolean downEnabled = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // On a different playlist no item counts as current, since each is compared
                    // with AudioItem.empty().
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int x = 0; x < count && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned entry whose file is missing or not allowed is
                                    // unpinned.
                                    boolean fileExists = cacheAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is pinned when its file exists, or reset
                                    // to NONE when it does not; either way the list needs
                                    // redrawing.
                                    boolean fileExists = cacheAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when the network policy allows
                                // downloading and the track is cacheable and not live.
                                if (downEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: PLAYING or STREAMING
                            // while playing, PAUSED while paused; other states leave it as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only pinned and downloaded entries are checked; the
                    // continue statements skip needsUpdate for a pinned entry whose file exists
                    // and for every other state.
                    int count = activity.playlist.size();
                    for (int x = 0; x < count && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }

            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds; a cancelled task
            // redraws nothing.
            boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
