/*
 * Holds one MediaPlayer and the Playlist it plays. It is driven by command intents through
 * onStartCommand and by bound pages through the public methods. Every state change goes through
 * setState, which copies the state into the playlist and broadcasts it. startTrack is the one
 * place a track is opened: it releases the old player, opens the playlist's current item and
 * prepares it asynchronously, and onPrepared starts it. Playlist managers reach the service
 * through the static hooks, which hop to the main thread before touching the playlist, and a PLAY
 * for a playlist not held waits as pending until onPlaylistLoaded delivers it.
 */
package com.mivorio.dev842139.app982151;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a page's playlist with a MediaPlayer: assets, remote audio files and live
 * streams. Pages bind to it and send it the play, pause, stop, previous and next actions as
 * commands, so playback goes on after they unbind. It tells them what it does through local
 * broadcasts and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";

    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.mivorio.dev842139.app982151.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id, so each showNotification call replaces the earlier notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks the playlist managers call from their threads. */
    private static volatile AudioService instance;

    /** Track to play once the pending playlist is loaded (see setPendingPlay). */
    public int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Bound to the main looper, so the work the hooks post runs on the same thread as
     * onStartCommand.
     */
    private Handler handler;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    private Playlist playlist;
    /** The track the player holds; the playlist's current index may have moved on. */
    private AudioItem currentItem;
    private String trackTitle;
    /**
     * True only between onPrepared and the next releasePlayer; position and duration are read from
     * the player only while it is set.
     */
    private boolean prepared;
    /** A PLAY waits for the playlist with this id to be loaded. */
    private boolean pendingPlay;
    /**
     * Compared with the loaded playlist's id in playlistLoaded; it stays set after the pending
     * PLAY is served.
     */
    private String pendingPlaylistId;

    /**
     * A playlist manager read a playlist from its file. The service takes it when it plays that
     * playlist, and plays it when a pending PLAY waited for it. Any thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once, and the posted task checks it is still the running one, so a
        // load arriving after onDestroy is dropped.
        final AudioService service = instance;

        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service == instance) {
                        service.playlistLoaded(loaded);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist into this new list. If the service plays that
     * playlist, the new list takes its place and keeps the current track by uri. Any thread.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;

        if ((service != null) && (expanded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a list that matches the one played replaces it; any other is ignored.
                    if ((service == instance) && expanded.matches(service.playlist)) {
                        service.takeOver(expanded);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // handler is set before instance is published, so a hook that sees the instance also sees
        // its handler.
        handler = new Handler(Looper.getMainLooper());
        instance = this;

        // Notification channels exist only from Android O; on earlier versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and does nothing.
        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Moves the playlist first, then startTrack opens whatever is current, even when
                // playback was paused.
                playlist.previous();
                startTrack();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                startTrack();
            }
        }
        // START (the pages' bind intent) does nothing
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Cleared only while it still refers to this service; posted hook tasks then see a
        // different instance and do nothing.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Does not touch the player; the loaded track stays currentItem until startTrack or stop.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /** A pending PLAY is cleared with false; the pages do so whenever they hand over a playlist. */
    public void setPendingPlay(boolean pending) {
        pendingPlay = pending;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** The now-playing text: the current track's title, known when Preparing is broadcast. */
    public String getTrackTitle() {
        return trackTitle;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return prepared;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    /** The current track comes from the network. */
    public boolean isStreaming() {
        // Every non-asset type counts, remote files included.
        return (currentItem != null) && !currentItem.isAsset();
    }

    /** ms, -1 unknown */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** ms, -1 unknown */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Sent with the requested position, not the one the player settles on.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes it when it is the track loaded. A PLAY that
     * names another playlist (PLAYLIST_ID) has the page's manager load it first.
     */
    private void play(Intent intent) {
        // -1 when the intent names no track, which play(int) treats as keeping the current track
        // or picking one.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A PLAY with no PLAYLIST_ID, or with the id of the playlist held, plays at once.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // startIndex and pendingPlaylistId wait for playlistLoaded; a second PLAY for another
            // playlist before the load overwrites both.
            startIndex = index;
            pendingPlaylistId = playlistId;
            setPendingPlay(true);
            // Shows the incoming title as now-playing text while the list loads, though it is
            // broadcast only if a playlist is already held.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));

            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Without a load intent, the PLAY stays pending until onPlaylistLoaded
                    // delivers a playlist with that id.
                    loadIntent.send();
                }
                catch (final PendingIntent.CanceledException e) {
                    Log.w(TAG, "playlist load not sent: " + e);
                }
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // A PLAY for index 3 while track 3 is paused resumes it. While that track is Playing or
        // Preparing, resume does nothing and it goes on. A different track, or a stopped player,
        // opens index 3 afresh.
        if (playlist.isValidIndex(index)) {
            // the track loaded goes on, or resumes when paused
            if (!isStopped() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                playlist.setCurrentIndex(index);
                resume();
                return;
            }
            playlist.setCurrentIndex(index);
        }
        else if (playlist.getCurrentIndex() == -1) {
            playlist.advance(Playlist.TrackAdvance.MANUAL);
        }
        startTrack();
    }

    private void resume() {
        // Acts only from the matching state, so a repeated command changes nothing.
        if (isPaused()) {
            player.start();
            setState(PlayerState.Playing);
            showNotification();
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
            showNotification();
        }
    }

    /** Loads the playlist's current track and prepares it; no current track stops. */
    private void startTrack() {
        // Releasing first clears prepared, so getPosition and getDuration answer -1 until the new
        // track is prepared.
        releasePlayer();
        final AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;

        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        trackTitle = item.title;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // With folder "music" and uri "a.mp3" the asset "music/a.mp3" is opened; an empty
                // folder opens "a.mp3".
                final String path = (playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
                finally {
                    // The player needs the descriptor only during setDataSource, so it is closed
                    // once that call returns.
                    asset.close();
                }
            }
            else {
                player.setDataSource(item.uri);
            }
        }
        catch (final IOException e) {
            // Open failures reach pages as BROADCAST_ERROR after the service has stopped.
            Log.w(TAG, item.uri + " not opened: " + e);
            fail(getString(R.string.playback_error_open, item.title));
            return;
        }
        // Preparing is broadcast after trackTitle is set, so a page reacting to it reads the new
        // title; prepareAsync keeps the main thread free while a stream buffers.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
        showNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before start, so the Playing broadcast finds position and duration
        // available.
        prepared = true;
        player.start();
        setState(PlayerState.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // When advancing leaves no current track, startTrack stops the service instead of
            // playing.
            playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        }
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.playback_error_player, trackTitle, what));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem makes a later PLAY of the same index open the track afresh instead
        // of resuming it.
        currentItem = null;
        setState(PlayerState.Stopped);
        stopForeground(true);
        // The playlist is kept; stopSelf ends the service only once no page is still bound.
        stopSelf();
    }

    private void fail(String message) {
        // stop keeps the playlist, so the error broadcast after it still goes out.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        // Cleared before release, so no getter reads a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void playlistLoaded(Playlist loaded) {
        // Only the playlist whose id the pending PLAY named is played; startIndex then returns to
        // 0.
        if (pendingPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlay = false;
            playlist = loaded;
            play(startIndex);
            startIndex = 0;
        }
        else if (loaded.matches(playlist)) {
            // A new list of the playlist already held replaces it without interrupting playback.
            takeOver(loaded);
        }
    }

    /** A new list of the playlist played takes its place and keeps the current track by uri. */
    private void takeOver(Playlist newPlaylist) {
        if (currentItem != null) {
            // The current track is found again by uri, since its index may differ in the new list.
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(currentItem.uri));
        }
        // setState is not called here, so the new list is given the current state directly.
        newPlaylist.playerState = playerState;
        playlist = newPlaylist;
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist carries a copy of every state change.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        // Holds the pending playlist's title until startTrack overwrites it with the track's
        // title.
        trackTitle = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    /** Pages listen only to the service that holds their playlist, so none is sent without one. */
    private void broadcast(Intent intent) {
        if (playlist != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /** The notification reopens the playlist's page and offers play or pause, and next. */
    private void showNotification() {
        if (playlist == null) {
            return;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(trackTitle)
                .setContentText(playlist.title)
                .setOngoing(!isPaused());

        if (playlist.ownerClassName != null) {
            final Intent pageIntent = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("fromNotification", true)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            // Request code 0 with FLAG_UPDATE_CURRENT, so each call refreshes the one
            // PendingIntent's AutoPlayTrack with the current index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, pageIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (isPaused()) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.playback_action_play),
                    commandIntent(ACTION_PLAY));
        }
        else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.playback_action_pause),
                    commandIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.playback_action_next),
                commandIntent(ACTION_NEXT));
        // Called on every change; with the same id it updates the one foreground notification and
        // keeps the service in the foreground even while paused.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent commandIntent(String action) {
        // The actions differ, so each command gets its own PendingIntent despite the shared
        // request code 0.
        final Intent intent = new Intent(action, null, this, AudioService.class);

        if (ACTION_PLAY.equals(action)) {
            // PLAY names the current index, so play(int) resumes the paused track instead of
            // reopening it.
            intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        }
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
