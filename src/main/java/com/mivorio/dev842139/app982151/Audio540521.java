/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with play, pause,
 * skip, seek, shuffle and repeat controls kept in step with the service's broadcasts. The playlist
 * is built from resource arrays, or, when expandable, loaded or expanded by the playlist manager
 * service, whose result comes back as a broadcast and a static current playlist. Page and service
 * may share one Playlist instance, and the controls follow the service only while it holds a
 * matching list. Long-press menus set sounds after a permission chain, share text, or open a track
 * info dialog fed by metadata tasks.
 */
package com.mivorio.dev842139.app982151;

import android.Manifest;
import android.app.Dialog;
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

import java.io.IOException;

/**
 * The audio activity.
 */
public class Audio540521 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Helper class to configure navigation views.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Local broadcast manager for register receivers to receive intents from the
     * audio, ringtone, and playlist manager services.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receiver for receiving intents from the audio service.
     */
    private AudioServiceReceiver audioStateReceiver;

    /**
     * Receiver for receiving intents from the set ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for receiving intents from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The audio service to provide audio playback.
     */
    private AudioService audioService;

    /**
     * Track to play automatically once the service is connected, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection for playback.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs on every bind. It decides which Playlist instance the page and the service share,
        // then starts any pending automatic playback. When the service was already connected,
        // refreshList does that instead.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef. The result can be null, so every
            // later use here checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Binding has finished, but serviceBinding is left true here. onStop clears both flags
            // together, and onStart skips a new bind while either one is set.
            serviceBound = true;

            // The controls are redrawn before the playlists are matched, so they show whatever the
            // service was already doing.
            refreshPlaybackUi();

            // A track of this page's playlist that is paused in the service gets the blinking time
            // display, as the Paused broadcast would give it.
            if (audioService != null && isPlayingPlaylist()) {
                // Only Paused starts the blinker here. For Stopped or Playing the time field is
                // left as refreshPlaybackUi drew it.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // With no page playlist yet, nothing is matched or played. autoPlayTrack and
            // reloadPending survive, and refreshList consumes them once a playlist broadcast
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this page's playlist.
                // Start index 0 and pending play off are set, as everywhere else the page hands
                // over a playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The page adopts the service's instance instead of keeping its own copy.
                    // Cursor moves and player state that the service writes into that object then
                    // show up in the list directly.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    // The adapter is pointed at the adopted instance as well; otherwise it would
                    // keep drawing the page's previous object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launch intent takes precedence over a pending reload.
                // Both are cleared after use, so a later reconnect does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    // playTrack hands this page's playlist to the service and sends the play
                    // action for that index, so the track plays even if the service held another
                    // list before.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Icons are refreshed here because getShuffleMode and getRepeatMode fall back to the
            // service's modes when the preferences cannot be read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Value used to look up the app name for share texts.
     */
    int appNameRes = -1;

    /**
     * Track info associated with GettingTrackInfo dialog.
     */
    AudioItem pendingInfoItem;

    /**
     * Task used to get track info.
     */
    MetadataTask metadataTask;

    /**
     * Stream address compared in {@link #isNewUri(String)}.
     */
    volatile String lastBadUri;

    /**
     * Whether the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * True to start playing the first track once the service and playlist are ready.
     */
    private boolean reloadPending;

    /**
     * True while a configuration change retains this activity.
     */
    private boolean configChanging;

    /**
     * Recycler view used to display the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager used to manage the playlist.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item; null unless a refresh is needed.
     */
    private MenuItem refreshItem;

    /**
     * True to start the refresh animation once the refresh menu item exists.
     */
    private boolean refreshAnimating;

    /**
     * True if refresh is needed and the refresh item should be shown.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is shown.
     */
    boolean showingTrackInfo;

    /**
     * Playlist currently displayed on the page.
     */
    private Playlist playlist;

    /**
     * Current track seek bar.
     */
    private SeekBar seekBar;

    /**
     * Current time field.
     */
    private TextView currentTimeView;

    /**
     * Total time field.
     */
    private TextView totalTimeView;

    /**
     * Track title field.
     */
    private TextView trackTitleView;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Track info dialog view.
     */
    private View trackInfoView;

    /**
     * Scroll y value to apply to track info view.
     */
    int trackInfoScrollY;

    /**
     * Last title value for track info.
     */
    String trackInfoTitle;

    /**
     * Last album value for track info.
     */
    String trackInfoAlbum;

    /**
     * Last artist value for track info.
     */
    String trackInfoArtist;

    /**
     * Last year value for track info.
     */
    String trackInfoYear;

    /**
     * Last shoutcast value for track info.
     */
    String trackInfoShoutcast;

    /**
     * Last description value for track info.
     */
    String trackInfoDescription;

    /**
     * Request code to go with the next ringtone/notification/alarm setting operation.
     */
    private int pendingRequestCode = -1;

    /**
     * Index of the next track to set the ringtone on.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type read from the podcast preferences.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Used to display short status messages to the user without backlog.
     */
    private Toast toast = null;

    /**
     * Color for enabled items.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Color for disabled items.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Background color of the toolbar, applied to the music controls.
     */
    private int toolbarColor;

    /**
     * Most recent status text value.
     */
    private String statusText;

    /**
     * True if the service is bound.  False otherwise.
     */
    private boolean serviceBound = false;

    /**
     * True if the service is binding.  False otherwise. Prevents multiple bind requests.
     */
    private boolean serviceBinding = false;

    /**
     * True to offer setting a track as ringtone.
     */
    private boolean ringtoneEnabled = true;

    /**
     * True to offer setting a track as notification sound.
     */
    private boolean notificationEnabled = true;

    /**
     * True to offer setting a track as alarm sound.
     */
    private boolean alarmEnabled = true;

    /**
     * True to offer sharing in the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * True to show the share item in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility to apply to the current time field on the next blink.
     */
    private boolean blinkVisible = false;

    /**
     * Handler for posting to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last screen rotation value.
     */
    private int lastRotation = -1;

    /**
     * Request code indicating ringtone.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;

    /**
     * Request code indicating notification sound.
     */
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;

    /**
     * Request code indicating alarm sound.
     */
    private static final int ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Request code to use in the write settings permission dialog in Android 6.0+.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs. Any other id goes to the superclass in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Handles updating the blinkVisible indicator in the background.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        // Each tick applies blinkVisible and then flips it, so the time field alternates between
        // visible and invisible. stopBlinking forces it back to visible.
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTime first looks it up. Until then each
            // tick changes nothing, not even blinkVisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                        View.INVISIBLE);
                // Example: starting from false, the first tick hides the field and sets the flag
                // to true, and the second shows it again, so every two ticks make one blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles updating the seek bar in the background.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself once a second only while the service reports playing. After pause or stop
        // the chain ends until refreshPlaybackUi starts it again. A position of -1 means the
        // service has none, and the label shows 0:00.
        @Override
        public final void run() {
            // After onStop sets seekBar to null, the next run does nothing and does not repost,
            // which ends the chain.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Nothing removes this callback explicitly; the chain stops only through this
                    // isPlaying check or a missing seek bar. Updates come once a second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item.
     *
     * @param item item to describe.
     * @return the "listening to" text for the item.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // A title counts only when it is non-empty; a null or empty title falls through to the
            // uri branch below.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each part counts only when it is non-null and non-empty, so a blank artist is
                // treated the same as a missing one.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist Band and year 1999 give "Song (Band, 1999)". With
                // only an album Live it is "Song (Live)". Without artist, album and year the title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    // The first present part follows the opening parenthesis directly, and every
                    // later part gets a comma and space before it.
                    StringBuilder sb = new StringBuilder(title).append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            // Example with all three parts: Song, Band, Live and 1999 give Song
                            // (Band, Live, 1999).
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        // Example without an artist: album Live and year 1999 give Song (Live,
                        // 1999).
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        // Reached only when the year alone is present, for example Song (1999).
                        sb.append(year);
                    }
                    title = sb.append(")").toString();
                }
                // When the item has a web address, its uri follows the title after a space.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the uri alone is used. With neither, the text passed to
                // listening_to is empty.
                text = item.uri;
            }
        }
        // Every result, including the empty case, goes through the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Loads the saved playlist if it is no older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The playlist manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // makes the receiver expand the playlist from resources. The file name must match the one
        // used by savePlaylist and expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.action.LOAD",
                null, this, Audio540521_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540521_playlist.json");
        // The age limit is forwarded as given. onCreate passes a day, or 0 when a track info
        // dialog was open or loading at recreation, and onRestart passes a day.
        loadIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService returns at once; the outcome reaches PlaylistManagerReceiver, which is
        // registered only between onStart and onStop.
        startService(loadIntent);
    }

    /**
     * Prepares the track info dialog.
     * @param item item to show information about.
     * @param status status to show information about.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        // Both fields are cleared before the dialog work. This also turns the progress dialog's
        // cancel listener into a no-op from here on, since it only acts while metadataTask is set.
        metadataTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // Posted to the handler created with the activity, so dialogs are removed and shown on
            // the main thread whichever thread calls this.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // The title and every status line are joined with the system line separator.
                    String line = System.getProperty("line.separator");
                    // trackInfoTitle is reset to the item title before anything is appended, so
                    // repeated calls do not stack song titles on top of each other.
                    trackInfoTitle = item.title;
                    String shoutcastText = "";
                    // The status is compared by reference with StreamStatus.empty(), so only that
                    // exact object counts as no status. The block built below holds the online
                    // state, then current, peak and maximum listeners, then bitrate, one per line.
                    if (status != null && status != StreamStatus.empty()) {
                        // An empty song title leaves the title as the bare item title. Example:
                        // item Radio and song Tune give Radio, then a blank line, then Tune.
                        // getSongTitle must not return null, since length is called on it.
                        if (status.getSongTitle().length() > 0) {
                            // The stream's song title goes below the item title, separated by a
                            // blank line.
                            trackInfoTitle += line + line + status.getSongTitle();
                        }
                        StringBuilder sb = new StringBuilder();
                        // online is an int, and any non-zero value selects the online text.
                        sb.append(getString(status.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(line);
                        // metadata_current_listeners takes two numbers: the current listener count
                        // and the unique listener count.
                        sb.append(getString(R.string.metadata_current_listeners,
                                status.currentListeners, status.uniqueListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_peak_listeners, status.peakListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_max_listeners, status.maxListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_bitrate, status.bitrate));
                        shoutcastText = sb.toString();
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows in
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts at the top. Only a restored dialog uses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog on first use and then always runs
                    // onPrepareDialog, which reads the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track info lookup.
     */
    void endTrackInfoLookup() {
        // The references are dropped without calling cancel. With metadataTask null, the progress
        // dialog's cancel listener does nothing, and onSaveInstanceState no longer saves a pending
        // item.
        metadataTask = null;
        pendingInfoItem = null;
    }

    /**
     * Resets the track info dialog so that it opens at the top.
     */
    void resetTrackInfoDialog() {
        // onPrepareDialog posts a scroll to this offset when a description is shown, so 0 opens
        // the dialog at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Updates the display to show which shuffle mode the playlist is in.
     * @param shuffleMode shuffle mode to show.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // The indicator is looked up on every call; if the layout lacks it, the method changes
        // nothing.
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color = inactiveColor;
            // SHUFFLE keeps the current drawable and only changes the tint. An unexpected mode is
            // tinted inactive and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // SEQUENTIAL and SHUFFLE both end here with one tint; only the default branch tints
            // and returns on its own.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode and updates the display to match.
     * @param newShuffleMode new value for shuffle mode.
     * @param message message to show to the user when the action completes, or null to omit
     *                the message
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        // The page's playlist is reshuffled on every switch to SHUFFLE, even if it was already
        // shuffled.
        if (playlist != null) {
            // Assigning the mode does not reorder anything by itself, since this is a plain field.
            // The order changes only through the shuffle call, and switching to SEQUENTIAL does
            // nothing beyond this assignment.
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be the page's own instance, adopted in onServiceConnected or
        // handed over in playTrack.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            // The service's playlist is shuffled only when its order differs from the page's. When
            // both hold the same order, the shuffle just done already covers it, and a second
            // shuffle would change the order again. With no page playlist the service's list is
            // always shuffled.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.sameAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The icon shows the requested mode even when neither playlist exists.
        updateShuffleIcon(newShuffleMode);
        // Stored so that later getShuffleMode calls, also after a restart, return this mode before
        // any playlist or service fallback.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // PLAYLIST_MODE is the key loadSavedShuffleMode reads, and the value is the enum
                // name. Renaming a ShuffleMode constant makes valueOf throw on a value saved
                // earlier. commit writes to disk before returning.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message skips the toast. The options menu passes null, and the indicator
        // button passes a text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the display to show which repeat mode the playlist is in.
     * @param repeatMode repeat mode to show.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Looked up on every call; with no indicator in the layout, nothing is drawn.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color = inactiveColor;
            // ONE_TRACK has its own drawable. OFF and ALL_TRACKS share one and differ only by
            // tint.
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // All three known modes end here with one tint; an unknown mode returns early after
            // setting its own.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, saves it and updates
     * the icon to match.
     *
     * @param repeatMode new repeat mode to set.
     * @param message message to show to the user when the action completes, or null to omit
     *                the message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told directly, the page playlist gets the field, and the preference below
        // keeps the mode for the next start.
        if (audioService != null) {
            // Repeat goes through a service method, while shuffle writes the service playlist's
            // field directly; both paths end with the mode saved below.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // REPEAT_MODE is the key loadSavedRepeatMode reads, stored as the enum name.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit blocks until the value is written, so onPrepareOptionsMenu reading the
                // preference afterwards sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a confirmation dialog.
     * @param message message to display.
     * @param listener listener for when the user picks one of the options.
     * @param cancelListener listener for when the user cancels the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument. Back or an
        // outside touch goes to cancelListener instead, so callers must reset their state in both.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the state of the play/pause buttons, if present, to match the state of the player.
     */
    private void updatePlayButtons(boolean showPause) {
        // Pause is shown only when asked for and this page's playlist is the one loaded in the
        // service; otherwise play is shown. Afterwards at most one of the two buttons is visible.
        showPause = (showPause && isPlayingPlaylist());
        // The buttons are cached after the first lookup, and that cache is never cleared, unlike
        // the title view and seek bar.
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
     * Returns true if {@param uri} is different from {@link #lastBadUri}.
     * @param uri address to compare to {@link #lastBadUri}.
     * @return true if {@param uri} is not null and is different from
     * the value of {@link #lastBadUri}.
     */
    private boolean isNewUri(String uri) {
        // A null address is never new. Any non-null address counts as new while lastBadUri is
        // null.
        return (uri != null && !uri.equals(lastBadUri));

    }

    /**
     * Asks the user to allow writing system settings in Android 6.0+.
     *
     * @param requestCode {@link #RINGTONE_REQUEST_CODE}, {@link #NOTIFICATION_SOUND_REQUEST_CODE}, or
     *                   {@link #ALARM_SOUND_REQUEST_CODE}.
     * @param trackIndex Index of the track to set.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request and track are kept in fields because the answer only arrives in
        // onActivityResult with WRITE_SETTINGS_REQUEST_CODE, after the settings screen closes.
        // Every refusal path resets both to -1, so a later result does not act on them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Users must explicitly grant the permission in Android 6.0+
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package part of this uri has to equal the application's
                                // package name, or the settings screen is not opened for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app982151"));
                                // The answer returns in onActivityResult with
                                // WRITE_SETTINGS_REQUEST_CODE, which checks canWriteSettings again
                                // instead of reading the result code.
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener,
                cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current
     * track and player state when the service is playing the same playlist.
     *
     * @param newPlaylist playlist to hand to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply receives newPlaylist. Otherwise newPlaylist is
        // handed over only when the service's list is identical to the page's playlist or the same
        // as newPlaylist. A service holding some other playlist keeps it, and this returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // In the shown callers, playlist was already set to newPlaylist before this call,
                // so this compares the service's list with the new one.
                if (!servicePlaylist.sameAs(playlist)) {
                    // Example: the service plays a list that matches newPlaylist but is a
                    // different object. The current track is then carried over into newPlaylist
                    // before the hand-over below.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if the item at it is the one
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // newPlaylist, first as an item, then by uri. Example: index 3 no longer
                    // matches and the playing item is found at 5, so the new list's current index
                    // becomes 5. A miss gives -1, which is not a valid index and leaves the
                    // current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // With index -1 the || skips getItem, and the playing item is looked up in
                    // either case.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // The uri lookup finds an entry that the item lookup missed but
                                // whose address is the same.
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list shows the carried-over track as playing
                // or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Pending play is left as it was here, unlike the hand-overs in playTrack and
            // onServiceConnected, which clear it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows text as a toast message.
     * @param text message to show.
     */
    private void showToast(String text) {
        // One Toast is reused and only its text replaced, so quick messages replace each other
        // instead of queueing. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Created once with empty text and reused; the text is set just before each show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar text color to the music controls.
     * @param textColor color to set, or -1 to use the toolbar theme's color.
     */
    private void applyToolbarColors(int textColor) {
        // As an ARGB int, -1 is also opaque white, so white cannot be passed explicitly; -1 always
        // means the toolbar theme's color. If the theme attribute is missing, activeColor keeps
        // its previous value.
        if (textColor == -1) {
            // A theme id of 0 means the toolbar_theme attribute is unset. textColor then stays -1,
            // and activeColor keeps its previous value.
            int actionBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (actionBarThemeId != 0) {
                textColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this,
                        actionBarThemeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // Without a toolbar theme the inactive color equals the active one, and the shuffle and
        // repeat indicators no longer show their state by color.
        inactiveColor = activeColor;
        // Looked up again because the first lookup ran only for -1.
        int actionBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (actionBarThemeId != 0) {
            // The inactive color is derived from the active one in the toolbar's themed context.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
                    actionBarThemeId), activeColor);
        }

        // Play, pause, previous, next, the title and both times take activeColor; only the two
        // mode indicators below start inactive.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start out inactive here. updateShuffleIcon and updateRepeatIcon
        // retint them for the current modes.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets a new sound.
     *
     * @param trackIndex Index of the track to set.
     * @param type Type of sound to set like
     * {@link RingtoneManager#TYPE_RINGTONE} to set the ringtone.
     */
    private void setSound(int trackIndex, int type) {
        // Checks run in this order: external storage, playlist, valid index, live stream, then
        // ringtone on a device without a phone radio. Each failure shows one long toast. Only an
        // item passing all checks is sent to SetRingtoneService, whose answer arrives as
        // RINGTONE_SET or ERROR. type must be one of the three RingtoneManager types, or the
        // failure toasts throw from getSoundTypeLabel.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item, so the could-not-get-item toast appears
                // instead of an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // AudioItem is Parcelable, as onSaveInstanceState also requires, so the
                        // whole item travels in the intent.
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder goes along with the item; onPrepareDialog prefixes asset uris
                        // with this same folder.
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE", type);
                        // Nothing waits for a result here; the service answers later through a
                        // broadcast to SetRingtoneReceiver.
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time field.
     *
     * @param time total time (formatted) of the current song.
     */
    private void setTotalTime(String time) {
        // Cached after the first lookup and never cleared, unlike the title view and seek bar.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playing the track at the given position.
     *
     * @param position Position (0-based) of the track to play.
     */
    private void playTrack(int position) {
        // The page playlist's index moves before the item is read. The item comes from the
        // adapter, so with no adapter nothing plays even though the index has moved.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // position is an adapter position; the adapter shows the page playlist once refreshList
        // has set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The page's playlist replaces whatever the service held, with no matching step as in
            // onServiceConnected.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);
            // The service is started, not only bound, so playback goes on after onStop unbinds. It
            // is bound here only when no binding exists yet, and the connection then redraws the
            // controls.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index travels in the intent, while startIndex on the service stays 0.
            intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the controls are redrawn at once instead of waiting for a
                // connection callback.
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the current time field.
     *
     * @param time current position (formatted) of the current song.
     */
    private void setCurrentTime(String time) {
        // Cached and never cleared, so once this has run, the blinker and stopBlinking can act on
        // the view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns the string to use when logging Analytics audio events.
     */
    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Returns the string label of a type from RingtoneManager.
     *
     * @param type type to get the string label for.  For example, pass in
     * {@link RingtoneManager#TYPE_RINGTONE} to get the phrase "ringtone".
     */
    private String getSoundTypeLabel(int type) {
        int stringId = 0;
        switch (type) {
            case (RingtoneManager.TYPE_RINGTONE):
                stringId = R.string.ringtone;
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                stringId = R.string.notification_sound;
                break;
            case (RingtoneManager.TYPE_ALARM):
                stringId = R.string.alarm_sound;
                break;
            // Only ringtone, notification and alarm have labels. Any other type throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Sets the track title status and updates the display.
     *
     * @param statusText new status to display.
     */
    private void setTrackTitle(String statusText) {
        // statusText is kept even when the view is missing. It is saved with the instance state
        // and compared against no_track elsewhere.
        this.statusText = statusText;
        // onStop and playTrack clear the cached view, so the next call after either looks it up
        // again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // The builder's playlist becomes the manager's current playlist before the intent is sent.
        // The outcome arrives as PLAYLIST_EXPANDED, which reads that current playlist back, or as
        // ERROR with ERROR_EXPANDING. Both stop the refresh animation started below.
        final Intent expandIntent = new Intent("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540521_PlaylistManager.class);
        // The builder gets no resource arrays here, unlike the direct build in onCreate; the array
        // ids travel in the intent instead.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Gives "Audio540521/playlist_5", the same name onCreate uses for a playlist built
        // directly from resources.
        builder.id = "Audio" + 540521 + "/playlist" + "_" + 5;
        // AUTOMATIC is the same load policy the direct build in onCreate uses.
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        // The saved modes go into the new playlist here, and the receiver writes them again when
        // the result arrives.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = (getClass().getName());
        Audio540521_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540521_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540521_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540521_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540521_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540521_playlist.json");
        // The expanded playlist is also written to the file loadPlaylist reads.
        expandIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Started after the request is sent. Before the menu exists, the start is only remembered.
        startRefreshAnimation();
    }

    /**
     * Refreshes the list based on the state of the playlist member attribute.
     */
    private void refreshList() {
        // Without a recycler view nothing is drawn, and the autoplay flags are left for a later
        // call.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Created once with this page's row layout and the current playlist, which can still
            // be null. Later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio540521));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied after every playlist change.
        restoreListPosition();

        // Automatic playback starts only if the service is stopped, or paused on a different
        // playlist, so a paused track of this same playlist is not restarted. The request is
        // consumed either way. With no playlist or no service yet, both flags survive for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrack 2 and the service paused on another list, track 2 plays.
            // Paused on this same list, nothing starts and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPending) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending there is nothing to consume, and reloadPending
                // stays false.
                return;
            }
            // Cleared whether or not a track started, so a reload request cannot fire twice.
            reloadPending = false;
        }
    }

    /**
     * Returns the settings.
     */
    private SharedPreferences getAudioPreferences() {
        // This named file holds the shuffle and repeat modes. The list position lives in
        // getPreferences, a separate file per activity class.
        return getSharedPreferences("com.mivorio.dev842139.app982151.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode.  This is used when instantiating a playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns OFF when nothing was saved, so the playlist and service
        // fallbacks apply only when the preferences cannot be read.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // OFF as the last fallback matches the default that loadSavedRepeatMode uses.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode.  This is used when instantiating a playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode returns SEQUENTIAL when nothing was saved, so the fallbacks apply
        // only when the preferences cannot be read.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // SEQUENTIAL as the last fallback matches the default of loadSavedShuffleMode.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Loads the saved repeat mode from shared preferences.
     *
     * @return saved repeat mode, {@link Playlist.RepeatMode#OFF} if none was saved, or null
     * if the preferences are not available.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // The stored name goes through valueOf, which throws IllegalArgumentException for a
            // name with no matching constant.
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }
        return mode;
    }

    /**
     * Loads the saved shuffle mode from shared preferences.
     *
     * @return saved shuffle mode, {@link Playlist.ShuffleMode#SEQUENTIAL} if none was saved,
     * or null if the preferences are not available.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Same as the repeat mode: an unknown stored name makes valueOf throw.
            String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }
        return mode;
    }

    /**
     * Restores the list position to the value of the listIndex preference, if possible.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // scrollToPosition only brings the row into view; it does not align it to the top.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current list position via the current list view.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example with an empty list. The top is
            // saved instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    // Player state and current track are saved only while a playlist exists.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously. This runs from onPause and before each refresh
                    // from the menu.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the current playlist is being played by the player.
     *
     * @return true if the current playlist is being played, false otherwise.
     */
    private boolean isPlayingPlaylist() {
        // Uses matches, the same test onServiceConnected uses to adopt the service's instance, so
        // a matching list counts as playing even when it is another object.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Indicates whether settings can be written, or false where the
     * system must prompt the user.
     *
     * @return true if settings can be set without prompting the user,
     * false if the system must prompt
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 this permission is granted at install, so no prompt is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh icon's animation, or remembers to start it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        // Before onCreateOptionsMenu has produced the refresh item, the request is only
        // remembered. onCreateOptionsMenu replays it, and it is also kept in the instance state.
        if (refreshItem != null) {
            // The refresh_progress layout replaces the icon while it is the action view;
            // stopRefreshAnimation sets the action view back to null.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        // Example: called from onCreate before the menu exists, refreshAnimating becomes true and
        // onCreateOptionsMenu calls this again. With the item present, it ends false.
        refreshAnimating = startLater;
    }

    /**
     * Stops the refresh icon's animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Cleared even without an item, so a deferred start is dropped as well.
        refreshAnimating = false;
    }

    /**
     * Refreshes the playback controls.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears it. Without a seek bar in the layout,
        // nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The player is initialized.
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when nothing meaningful is shown yet,
                // so a newer status or error line is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                // A -1 position shows 0 and 0:00; otherwise the bar and label use the same
                // formatter as the updater.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00, the same as with no track.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second updater, which ends by itself when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // With no track yet, only the bar is zeroed; the title and times keep what was
                // last shown.
                seekBar.setProgress(0);
            }
            // Reinstalled on every refresh. A drag moves the player only while this page's
            // playlist is the one in the service, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause is shown while playing, and updatePlayButtons checks the playlist match again.
            updatePlayButtons(audioService.isPlaying());
        } else {
            // The player has not yet been initialized.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops any blink left over from a paused state on this or another list.
            stopBlinking();

            // With no service, or another playlist playing, every control is reset and the list is
            // redrawn to match.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist to the filesystem.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.action.SAVE", null,
                this, Audio540521_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.FILENAME", "Audio540521_playlist.json");
        // The playlist reaches the manager through its static current playlist, so that must be
        // set before startService. Completion arrives as PLAYLIST_SAVED, which the receiver
        // ignores.
        Audio540521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Handles stopping the blinking indicator.  Forces the current time field to the
     * visible state.
     */
    private void stopBlinking() {
        // Does nothing until the time view has been looked up, since the blinker acts only on that
        // view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Forced visible because the last tick may have left the field hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receiver for receiving intents from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives a new intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app982151.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for receiving intents from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives a new intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only this page's actions, with the Audio540521 prefix, are in the filter registered
            // in onStart.
            if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the playlist the page showed until now. True when the service has no
                // playlist or holds that same one.
                boolean serviceFollowsPage = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The saved modes override whatever the loaded file contained.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager returns its result through its static current playlist; the intent
                // carries no playlist.
                Playlist loaded = Audio540521_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the playlist, the list and the service untouched.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // May hand the new list to the service and carry over its current track before
                    // the list is redrawn.
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Immediate save of playlist.
                    savePlaylist();
                    // A service that had no playlist, or held the one the page showed before, gets
                    // the loaded instance, even where syncWithServicePlaylist returned early.
                    if (serviceFollowsPage) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redrawn after the hand-over, so isPlayingPlaylist sees the new instance.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the playlist is replaced, as for PLAYLIST_LOADED.
                boolean serviceFollowsPage = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio540521_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Unlike PLAYLIST_LOADED, this branch neither saves nor redraws the playback
                    // controls; expandPlaylist already asked the manager to save after expanding.
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceFollowsPage) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; a missing extra skips the whole branch.
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app982151.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name the enum does not know. Only ERROR_EXPANDING
                    // is acted on.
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

    /**
     * Receiver for receiving intents from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives a new intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so the controls follow only this
            // page's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra is required. valueOf throws NullPointerException when it is
                // missing and IllegalArgumentException for an unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                // Blink the position indicator depending on the player state.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position to 0,
                    // before any Playing broadcast.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Passing true shows pause, which holds here because the early return
                        // already required this page's list to be playing.
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop may have cleared the seek bar, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A shown title is blanked on stop. The no_track text stays as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh sets the bar maximum, the times and the title, and
                        // restarts the once-a-second updater.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinker; Playing and Preparing stop it
                        // again.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a cached seek bar, as after onStop, the position is dropped.
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0 and moves the bar to the start.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app982151.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, a non-empty text
                // blanks the title if anything other than no_track is shown; if no_track is shown,
                // the new text replaces it.
                if (text == null || text.length() == 0) {
                    // Example: an empty NOW_PLAYING_TEXT shows no_track, whatever the player
                    // state.
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982151.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app982151.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A missing message keeps the current title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the music control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Every play press hands this page's playlist to the service, even when another
                // list was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Play resumes at the page playlist's current index, or 0 without a playlist. The
                // playlist is handed over first so the index refers to it.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev842139.app982151.extra.TRACK_INDEX", index);
                // PLAYER_TYPE 0 is the same value onStart sends.
                intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service whatever list it holds; no isPlayingPlaylist
                // check is made.
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // If this page's playlist is playing, the service moves to the other track. Otherwise
            // only the page playlist's cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                // isPlayingPlaylist being true also means audioService is not null.
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        // A tap goes straight to playTrack, which hands this page's playlist to the service and
        // starts that row.
        playTrack(itemPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the track index.
     * onContextItemSelected reads both, so these numbers must match its cases; groups 1 to 3 equal
     * the ringtone, notification and alarm request codes. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        // Example: a long-press on row 4 on a phone, with everything enabled, adds groups 6, 1, 2,
        // 3 and 4, each with item id 4.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry needs a non-null item; the sound and share entries are
                // added either way.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true unless the device has no phone radio.
     */
    private boolean hasPhone() {
        // A missing telephony service counts as having a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // On Android 6.0 and later, writing system settings first needs the user's
                        // grant on the settings screen. The storage permission is checked
                        // afterwards, in setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_SOUND_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            // The index was checked with isValidIndex when the menu was built.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(
                                            this, appNameRes));
                                }
                                // ACTION_SEND with text/plain goes to whichever app accepts shared
                                // text, without a chooser.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem detailItem = playlist.getItem(itemId);
                        if (detailItem != null) {
                            // Only the item is remembered here. onPrepareDialog for
                            // DIALOG_PROGRESS starts the metadata load.
                            pendingInfoItem = detailItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass. Every known group returns true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Conditionally remove the share menu item.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only when a refresh is possible. An animation requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            // Kept so the animation methods can change its action view; null when no refresh is
            // needed, so they leave the menu alone.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.goto_current_track:
                // -1 means there is no current track, which shows a toast instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saved first, so refreshList can restore the position once the expanded playlist
                // arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle choices leave handled false, so after the mode is set the item also goes
                // to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat options apply only while a playlist exists; otherwise the superclass gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                // Counted as handled even without a service.
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // While the service is prepared, its now-playing text is used, followed by the
                // current item's uri when that is a web address. Otherwise the page playlist's
                // current item is described. The app label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // no_track is the placeholder title, so it is never shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        // Example: title Song and a web uri give the listening_to text for Song,
                        // then a space, then the uri.
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A null current item still yields text, since describeItem formats an empty
                    // string.
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(
                            this, appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills in the track info dialog, or starts loading the track info for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its value is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView viewText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (viewText != null) {
                        // A null or empty title shows track_has_no_title instead.
                        viewText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading_view = trackInfoView.findViewById(R.id.artist_heading);
                    View line_view = trackInfoView.findViewById(R.id.artist_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoArtist);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }
                    heading_view = trackInfoView.findViewById(R.id.album_heading);
                    line_view = trackInfoView.findViewById(R.id.album_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoAlbum);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }
                    heading_view = trackInfoView.findViewById(R.id.year_heading);
                    line_view = trackInfoView.findViewById(R.id.year_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoYear);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }
                    heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line_view = trackInfoView.findViewById(R.id.shoutcast_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoShoutcast);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }
                    heading_view = trackInfoView.findViewById(R.id.description_heading);
                    line_view = trackInfoView.findViewById(R.id.description_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoDescription);
                            viewText.setVisibility(View.VISIBLE);
                            // Only the description section applies the scroll offset, so with no
                            // description the saved offset is not used.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog has laid
                                // out its content.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // pendingInfoItem must be set before showDialog(DIALOG_PROGRESS), as
                // onContextItemSelected does. Without it an error runnable is posted.
                if (pendingInfoItem != null) {
                    AudioItem item = pendingInfoItem;
                    // Live streams get server status through AudioLoadCallbacks; other tracks get
                    // their metadata from the file or the packaged asset.
                    if (item.trackType.isLiveStream()) {
                        // A live stream's status is fetched only when its address differs from
                        // lastBadUri. For the same address the dialog opens without stream status.
                        if (isNewUri(item.uri)) {
                            pendingInfoItem = item;
                            Audio540521_StreamStatusListener listener = new Audio540521_StreamStatusListener(this, item);
                            AudioLoadCallbacks streamTask = new AudioLoadCallbacks(listener);
                            metadataTask = streamTask;
                            // The return leaves the progress dialog up until the task reports back
                            // or the user cancels.
                            streamTask.execute(item.uri);
                            return;
                        } else {
                            // StreamStatus.empty is the exact object showTrackInfo treats as no
                            // status, so the dialog shows only the title and description.
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        Audio540521_TrackInfoCallback callback = new Audio540521_TrackInfoCallback(this, item);
                        // Assets are opened as file descriptors through the AssetManager; other
                        // uris go to LocalMetadataTask as strings.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String assetUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets in a folder are opened with the folder as a prefix:
                                // folder tracks and uri a.mp3 give tracks/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + "/" + assetUri;
                                }
                                // openFd throws IOException when the asset is missing, and also
                                // for an asset stored compressed in the package.
                                assetTask.execute(getAssets().openFd(assetUri));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is dropped and
                                // a reset for this item is posted.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio540521_ItemInfoRunnable(this, item));
                                    return;
                                }
                            }
                        } else {
                            LocalMetadataTask localTask = new LocalMetadataTask(callback);
                            metadataTask = localTask;
                            localTask.execute(item.uri);
                            return;
                        }
                    }
                } else if (handler != null) {
                    // Eliminate the progress dialog
                    handler.post(new Audio540521_TrackInfoErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and refreshed through onPrepareDialog on each
        // showDialog. removeDialog discards the instance, so the next showDialog builds it again.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag. onSaveInstanceState then
                                // stops saving the scroll offset, and onCreate no longer uses
                                // maximum age 0 because of an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // request creates a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            Audio540521.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the current index of each set of choices.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        // On every menu opening, the entries for the saved modes are checked.
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                // The marks follow getShuffleMode and getRepeatMode, which read the saved
                // preferences before any fallback.
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                int checkId = 0;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item means a track info load was interrupted. onCreate then asks for the saved
        // playlist with maximum age 0. Every key here must match the one onCreate reads back.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is open. Otherwise no
        // offset is saved, and the restore uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live offset replaces trackInfoScrollY, which may still hold the value
                // restored at creation.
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
        // Saved so that a refresh animation still running resumes once the recreated menu has its
        // item.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate puts statusText back as the title.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is in flight. It is reset only in
        // onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app982151.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app982151.extra.PLAYER_TYPE", 0);
            // The service is only bound here. A service that is only bound can be destroyed when
            // onStop unbinds, unless playTrack or onClick has started it.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered on every start and removed in onStop, so this page gets
        // broadcasts only while started.
        if (audioStateReceiver == null) {
            IntentFilter audioStateFilter =
                    new IntentFilter("com.mivorio.dev842139.app982151.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev842139.app982151.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev842139.app982151.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev842139.app982151.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev842139.app982151.broadcast.ERROR");
            // Intents without categories still match a filter that lists CATEGORY_DEFAULT.
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, audioStateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app982151.Audio540521.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redrawn at once with whatever service reference is still held. onServiceConnected
        // redraws again once bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio540521_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also drops a bind still in progress, which is why serviceBinding counts
            // here as well.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        // Dropping the seek bar also ends the progress updater on its next run.
        seekBar = null;
        // refreshAnimating is cleared too, so after a restart the animation shows only if a
        // refresh starts again.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata load and forgets the service. The binding itself was released
        // in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause and restored by refreshList on the next playlist change.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Overriding supertype methods

    @Override
    protected void setContentView() {
        // The layout supplies the recycler, the music_controls stub and the contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color. The text color is passed on as is, where -1 again means
        // the theme's color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else, since onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540521_activity_title);

        // The controls come from a stub. With NO_ID the inflated view keeps the id from its own
        // layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control uses this activity as its listener; onClick tells them apart by view
            // id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler. Later code uses recyclerView without checking it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            // Resolved once; it is used only as the share fallback text.
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Each key mirrors onSaveInstanceState; missing keys give false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info load interrupted by recreation makes the playlist request below use
            // maximum age 0.
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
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
                // A restored status is shown at once, before the service is bound.
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            // A launch intent can ask for a track to start automatically; -1 means none.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;
        // If the playlist manager is already loading or expanding, wait to hear from it.
        if (!Audio540521_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved file, falling back to expansion
            // through the receiver. Otherwise it is built directly from the resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540521_track_types, R.array.Audio540521_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh menu item.
                refreshNeeded = true;
                // A day, passed as the maximum age of the saved playlist.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio" + 540521 + "/playlist" + "_" + 5;
                // Here the arrays go to the builder itself, so the playlist is complete without
                // the manager.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio540521_track_files, R.array.Audio540521_track_titles,
                        R.array.Audio540521_track_descriptions, R.array.Audio540521_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // audioService is still null on a new instance, so refreshList only draws the list
                // and leaves autoPlayTrack for onServiceConnected.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. On a fresh
            // start refreshNeeded is computed here; after recreation the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540521_track_types, R.array.Audio540521_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio540521_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the animation; a plain load does not.
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adViewGroup);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors until onToolbarSwatchReady supplies the toolbar's own.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adViewGroup);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 were used for the storage permission in setSoundWithPermission, so each
        // maps back to its sound type. The track comes from pendingTrackIndex.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // setSound checks the index again, so a pendingTrackIndex of -1 finds no item
                    // and shows the could-not-get-item toast.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed according to the manager's last status: re-expanded
        // after an expansion, or reloaded with a 24-hour maximum age after a save.
        if (playlistExpandable) {
            AdLoader.refresh();
            // readStatus gives the manager's last status. Any status other than EXPANDED or SAVED
            // leaves the playlist as it is.
            PlaylistStatus status = Audio540521_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540521_activity_title);
    }

    /**
     * Asks for permission to save ringtone and notification settings.
     *
     * @param requestCode request code passed back through
     * {@link #onRequestPermissionsResult(int, String[], int[])}.
     * @param trackIndex index of the track to set.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        // The request code doubles as the permission request code, so onRequestPermissionsResult
        // can tell which sound to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check the save file permission in the Android 6.0+ permission model
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // It was denied earlier. Ask for permission again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed,
                                        // not when the dialog was built.
                                        ActivityCompat.requestPermissions(Audio540521.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener,
                        cancelListener);
            } else {
                // The system prompt answers in onRequestPermissionsResult with this code, where
                // pendingTrackIndex supplies the track.
                ActivityCompat.requestPermissions(Audio540521.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Granted in the permissions model.
            switch (requestCode) {
                // With the permission held, the sound is set at once and the pending request is
                // cleared below.
                case RINGTONE_REQUEST_CODE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear the pending request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed, the pending request continues
        // into the storage permission check. Otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // The write permission request was OK.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Re-entering setSoundWithPermission stores the same values again and then
                    // checks the storage permission.
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // The write permission was not granted.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
