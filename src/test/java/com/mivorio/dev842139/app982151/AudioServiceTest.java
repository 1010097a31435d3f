/*
 * Robolectric tests that drive AudioService the way the app's pages do: bind it, hand over a
 * playlist, then feed action intents straight to onStartCommand and idle the main looper so the
 * service's posted work and broadcasts finish before each assertion. A fake media info provider
 * gives every source one second of audio and makes the STREAM source fail, so tests advance the
 * clock with elapse to reach completions and errors. Every local broadcast the service sends is
 * logged in order; states() and last() read that log, and the receiver also samples the track
 * title at each Preparing state. Playlist-manager hooks are called from a real thread that is
 * joined before the looper is idled.
 */
package com.mivorio.dev842139.app982151;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.mivorio.dev842139.app982151.";
    private static final String PAGE = P + "Audio540510";
    /**
     * Same id on every playlist pagePlaylist builds, so a reloaded or expanded list is recognised
     * as the one already playing.
     */
    private static final String ID = "Audio540510/playlist_2";
    /**
     * The only data source the media info provider makes fail, 100 ms into playback.
     */
    private static final String STREAM = "http://stream.example.com:8000/";
    /**
     * Asserted to be the URI of the last track, which counts as streaming; one test makes opening
     * it throw.
     */
    private static final String REMOTE = "http://audio.example.com/track_540510.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order; JUnit creates a fresh instance per test, so the log starts
     * empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /** getTrackTitle() as a page reads it on each Preparing broadcast. */
    private final List<String> preparingTitles = new ArrayList<String>();
    /**
     * Owns the service lifecycle; tearDown destroys it.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // every source plays 1 s; the live stream fails after 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 1000 ms duration with no preparation delay, so a track reaches Playing within
                // the same idle and completes after elapse(1000).
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
                if (source.equals(DataSource.toDataSource(STREAM))) {
                    // Raised 100 ms into playback, which is why the error test elapses exactly 100
                    // ms.
                    info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
                return info;
            }
        });
        playlist = pagePlaylist(false);

        // bound as the pages bind it
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bindIntent = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        // The instance is taken from the binder's reference, as a bound page would obtain it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bindIntent)).serviceRef.get();

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // LocalBroadcastManager delivers on the main looper, so broadcasts appear in the log only
        // after an idle.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if ("Preparing".equals(intent.getStringExtra(P + "extra.STATE"))) {
                    // The title is read at delivery time, so it shows what a page would display
                    // while the track prepares; after an automatic advance, the second entry is
                    // the track that follows.
                    preparingTitles.add(service.getTrackTitle());
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Destroying the service ends playback and the foreground state between tests.
        controller.destroy();
    }

    /** The page's playlist as its onCreate builds it (reversed: the same tracks in reverse order). */
    private Playlist pagePlaylist(boolean reversed) {
        Playlist.PlaylistExpander expander;
        if (!reversed) {
            // Track arrays come from resources in their declared order.
            expander = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio540510_track_files,
                    R.array.Audio540510_track_titles, R.array.Audio540510_track_descriptions,
                    R.array.Audio540510_track_types);
        } else {
            Resources res = app.getResources();
            // Reversed order: the track at index i sits at index 3 - i of a four-track list.
            expander = new Playlist.PlaylistExpander(ID, "Tones").addTracks(
                    reverse(res.getStringArray(R.array.Audio540510_track_files)),
                    reverse(res.getStringArray(R.array.Audio540510_track_titles)),
                    reverse(res.getStringArray(R.array.Audio540510_track_descriptions)),
                    reverse(res.getStringArray(R.array.Audio540510_track_types)));
        }
        // Both variants get the same id and owner, so the service treats either as the list
        // already playing.
        expander.id = ID;
        expander.ownerClassName = PAGE;
        return expander.build();
    }

    private static String[] reverse(String[] values) {
        // Arrays.asList is backed by the array, so reversing the list reverses the array in place
        // and the same array is returned.
        Collections.reverse(Arrays.asList(values));
        return values;
    }

    /** Hands the playlist over as the pages do. */
    private void handOver(Playlist list) {
        // Clearing pending play here is what makes a later onPlaylistLoaded for another id be
        // ignored.
        service.setPlaylist(list);
        service.startIndex = 0;
        service.setPendingPlay(false);
    }

    private void command(String action) {
        send(new Intent(action, null, app, service.getClass()));
    }

    private void play(int index) {
        // The play action carries the index; playing the current index of a paused track resumes
        // it instead of restarting.
        send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1; the idle afterwards runs what the command posted, so state
        // broadcasts are already logged.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void elapse(int millis) {
        // Advances the fake clock, firing scheduled completions and the injected stream error.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A playlist manager's worker thread calls the hook. */
    private void fromWorker(Runnable hook) throws InterruptedException {
        // join guarantees the hook ran before the idle executes whatever it posted to the main
        // thread.
        Thread worker = new Thread(hook);
        worker.start();
        worker.join();
        shadowOf(getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps only state changes, in order, so whole state sequences can be compared.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the most recent broadcast with that action, or null when none was sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsAssetTrackInForegroundUntilStopped() {
        handOver(playlist);
        play(0);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // Exactly one Preparing, and the title was already set to track 0's when it was broadcast.
        assertEquals(Arrays.asList("Morning bell"), preparingTitles);
        assertTrue(service.isPlaying());
        assertTrue(service.hasTrack());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        // The foreground notification opens the owning page, marked as coming from the
        // notification with the track to resume.
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PAGE, page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("fromNotification", false));
        assertEquals(0, page.getIntExtra("AutoPlayTrack", -1));

        // Stopping clears the track, reports position -1 and leaves the foreground.
        command(service.getStopAction());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void pausesResumesAndSeeks() {
        handOver(playlist);
        play(0);
        command(service.getPauseAction());
        assertTrue(service.isPaused());

        // the play button sends the current index: the paused track resumes
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        // Called directly rather than by intent, so the looper is idled by hand to deliver
        // POSITION_CHANGED.
        service.seekTo(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(500, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        handOver(playlist);
        play(0);
        // From track 0, next gives track 1 and previous returns to track 0.
        command(service.getNextAction());
        assertEquals("Evening hum", service.getTrackTitle());
        command(service.getPreviousAction());
        assertEquals("Morning bell", service.getTrackTitle());

        // with repeat ALL previous wraps to the last track, next back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From index 0 of four tracks, previous wraps to index 3, the REMOTE track, which counts
        // as streaming.
        command(service.getPreviousAction());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        command(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());

        // shuffled, next visits every other track once, then stops (repeat OFF)
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With track 0 current, three nexts must cover indices 1, 2 and 3 in some order; a fourth
        // exhausts the shuffled order and, with repeat off, stops.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.getPlaylist().shuffle();
        HashSet<Integer> visited = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            command(service.getNextAction());
            assertTrue(service.isPlaying());
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3)), visited);
        command(service.getNextAction());
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfLastTrackWrapsWithRepeatAllAndStopsWithOff() {
        handOver(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 3 is the last track; once its 1000 ms end, ALL_TRACKS wraps to index 0, whose
        // Preparing is the second logged.
        play(3);
        elapse(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Morning bell", preparingTitles.get(1));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off the end of the last track stops playback and leaves no current index.
        play(3);
        elapse(1000);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void unopenableTrackAndPlayerErrorGiveErrorMessages() {
        // Opening REMOTE throws, so playing track 3 fails before Preparing completes and the error
        // names its title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        handOver(playlist);
        play(3);
        assertEquals("Unable to play Sample song", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // Track 2 opens and plays, then fails 100 ms in with a message that begins with its title.
        play(2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        elapse(100);
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("Playback of Live radio failed"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playbackGoesOnAfterThePageUnbinds() {
        handOver(playlist);
        play(0);
        // After unbinding, track 0 still runs to its end and playback advances to track 1 without
        // the service stopping itself.
        controller.unbind();

        elapse(1000);
        assertEquals("Evening hum", service.getTrackTitle());
        assertTrue(service.isPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pendingPlayIsCompletedWhenTheManagerLoadsThePlaylist() throws InterruptedException {
        Intent loadIntent = new Intent(P + "Audio540510.PlaylistManager.action.LOAD").setClassName(app, PAGE + "_PlaylistManager");
        // With no playlist, the play intent records a pending play: the title extra shows at once,
        // the state stays stopped, and the load pending intent is started.
        send(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.TITLE", "Evening hum")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0)));
        assertEquals("Evening hum", service.getTrackTitle());
        assertTrue(service.isStopped());
        assertEquals(P + "Audio540510.PlaylistManager.action.LOAD", shadowOf(app).getNextStartedService().getAction());

        fromWorker(new Runnable() {
            @Override
            public void run() {
                // The loaded playlist matches the pending id, so the service adopts it and plays
                // index 1; no earlier state broadcast appears.
                AudioService.onPlaylistLoaded(playlist);
            }
        });
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // a page handing over its playlist clears a pending play
        send(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYLIST_ID", "Audio540488/playlist_0"));
        handOver(playlist);
        final Playlist other = new Playlist.PlaylistExpander("Audio540488/playlist_0", "Other").build();
        fromWorker(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(other);
            }
        });
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void reloadedAndExpandedListsTakeOverTheCurrentTrack() throws InterruptedException {
        handOver(playlist);
        play(1);

        // Track 1 of the forward list is index 3 - 1 = 2 of the reversed list, so the reloaded
        // list's current index moves to 2.
        final Playlist reloaded = pagePlaylist(true);
        fromWorker(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(reloaded);
            }
        });
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());

        // Back to forward order, the same track is index 1 again; the state log still holds only
        // the first Preparing and Playing, so taking a list over does not restart playback.
        final Playlist expanded = pagePlaylist(false);
        fromWorker(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistExpanded(expanded);
            }
        });
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals("tone_510_2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }
}
