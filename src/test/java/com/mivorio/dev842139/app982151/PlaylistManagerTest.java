/*
 * Runs each of the twelve page playlist managers under Robolectric as an IntentService, built from
 * the intents its page sends, and checks the local broadcasts each job produces. handle() clears
 * the log, runs one intent synchronously, destroys the service, then flattens each broadcast to
 * its name followed by its STATUS and PLAYLIST_ID extras, so results compare as plain strings.
 * Each manager's static members are reached by reflection through the class in the first column of
 * PAGES. Podcast tracks expand from a feed served by PlaylistTest.serveFeed, with two latches: the
 * test waits on the first before cancelling and releases the second after the job ends.
 */
package com.mivorio.dev842139.app982151;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The 12 playlist managers, each started with its own intents as its page starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.mivorio.dev842139.app982151.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Max age passed with LOAD; a file saved two days earlier is older than this.
     */
    private static final long DAY = 86400000L;
    private static final String EPISODE = "http://podcast.example.com/e1.mp3";
    /**
     * One feed item whose enclosure is EPISODE, so every podcast-type track expands to that URI.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><item><title>Episode 1</title>"
            + "<enclosure url=\"" + EPISODE + "\" type=\"audio/mpeg\"/></item></channel></rss>";

    /** Manager, page and its four arrays; row K holds "Audio5405NN/playlist_K". */
    private static final Object[][] PAGES = {
            {Audio540483_PlaylistManager.class, "Audio540483", R.array.Audio540483_track_files, R.array.Audio540483_track_titles, R.array.Audio540483_track_descriptions, R.array.Audio540483_track_types},
            {Audio540488_PlaylistManager.class, "Audio540488", R.array.Audio540488_track_files, R.array.Audio540488_track_titles, R.array.Audio540488_track_descriptions, R.array.Audio540488_track_types},
            {Audio540510_PlaylistManager.class, "Audio540510", R.array.Audio540510_track_files, R.array.Audio540510_track_titles, R.array.Audio540510_track_descriptions, R.array.Audio540510_track_types},
            {Audio540512_PlaylistManager.class, "Audio540512", R.array.Audio540512_track_files, R.array.Audio540512_track_titles, R.array.Audio540512_track_descriptions, R.array.Audio540512_track_types},
            {Audio540518_PlaylistManager.class, "Audio540518", R.array.Audio540518_track_files, R.array.Audio540518_track_titles, R.array.Audio540518_track_descriptions, R.array.Audio540518_track_types},
            {Audio540521_PlaylistManager.class, "Audio540521", R.array.Audio540521_track_files, R.array.Audio540521_track_titles, R.array.Audio540521_track_descriptions, R.array.Audio540521_track_types},
            {Audio540526_PlaylistManager.class, "Audio540526", R.array.Audio540526_track_files, R.array.Audio540526_track_titles, R.array.Audio540526_track_descriptions, R.array.Audio540526_track_types},
            {Audio540527_PlaylistManager.class, "Audio540527", R.array.Audio540527_track_files, R.array.Audio540527_track_titles, R.array.Audio540527_track_descriptions, R.array.Audio540527_track_types},
            {Audio540529_PlaylistManager.class, "Audio540529", R.array.Audio540529_track_files, R.array.Audio540529_track_titles, R.array.Audio540529_track_descriptions, R.array.Audio540529_track_types},
            {Audio540539_PlaylistManager.class, "Audio540539", R.array.Audio540539_track_files, R.array.Audio540539_track_titles, R.array.Audio540539_track_descriptions, R.array.Audio540539_track_types},
            {Audio540547_PlaylistManager.class, "Audio540547", R.array.Audio540547_track_files, R.array.Audio540547_track_titles, R.array.Audio540547_track_descriptions, R.array.Audio540547_track_types},
            {Audio540551_PlaylistManager.class, "Audio540551", R.array.Audio540551_track_files, R.array.Audio540551_track_titles, R.array.Audio540551_track_descriptions, R.array.Audio540551_track_types},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One receiver collects broadcasts of all managers; handle() strips the page's prefix.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void listen() {
        // CATEGORY_DEFAULT is added so the filter also matches broadcasts that carry that
        // category.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Object[] page : PAGES) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + page[1] + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears proxy properties so none can carry over into another test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Only feed-serving tests set server; the cancel test stops and nulls it per page.
        if (server != null) {
            server.stop(0);
        }
    }

    private static Object call(Object[] page, String method, ClassParameter<?>... parameters) {
        // Column 0 of the row is the manager class whose static method is called.
        return ReflectionHelpers.callStaticMethod((Class<?>) page[0], method, parameters);
    }

    private PlaylistStatus status(Object[] page) {
        // readStatus takes a ContextWrapper, so the parameter is declared with that type.
        return (PlaylistStatus) call(page, "readStatus", ClassParameter.from(ContextWrapper.class, app));
    }

    private String[] array(Object[] page, int index) {
        return app.getResources().getStringArray((Integer) page[index]);
    }

    /** The page side's expander, as the page sets it up. */
    private Playlist.PlaylistExpander expander(int k) {
        // Row K gets id page + "/playlist_K", matching the ids the managers broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = PAGES[k][1] + "/playlist_" + k;
        return expander;
    }

    private Intent intent(Object[] page, String action) {
        Intent intent = new Intent(PKG + page[1] + ".PlaylistManager.action." + action, null, app, (Class<?>) page[0]);
        // Every job names the page's file, later checked under the app's files directory.
        intent.putExtra(EXTRA + "FILENAME", page[1] + "_playlist.json");
        return intent;
    }

    private Intent load(Object[] page) {
        return intent(page, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private Intent expand(Object[] page) {
        // Columns 2 to 5 are passed as resource ids; asking to save is why an expand is followed
        // by PLAYLIST_SAVED.
        return intent(page, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", (Integer) page[2])
                .putExtra(EXTRA + "TITLES_RES_ID", (Integer) page[3]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", (Integer) page[4])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", (Integer) page[5]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @SuppressWarnings("unchecked")
    private static IntentServiceController<IntentService> manager(Object[] page, Intent intent) {
        // Created but not yet run, so a caller can deliver CANCEL before the job starts.
        return Robolectric.buildIntentService((Class<IntentService>) page[0], intent).create();
    }

    /** Runs the job on this manager; returns the broadcasts: name, STATUS, PLAYLIST_ID. */
    private String handle(Object[] page, IntentServiceController<IntentService> manager) {
        // Clearing first leaves only this job's broadcasts; handleIntent runs the job on the test
        // thread.
        broadcasts.clear();
        manager.handleIntent().destroy();
        List<String> seen = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            // For example, a NOT_FOUND load comes out as "PLAYLIST_NOT_LOADED NOT_FOUND", and the
            // list prints as "[PLAYLIST_NOT_LOADED NOT_FOUND]".
            String text = broadcast.getAction().replace(PKG + page[1] + ".PlaylistManager.broadcast.", "");
            for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                if (broadcast.hasExtra(EXTRA + extra)) {
                    text += " " + broadcast.getStringExtra(EXTRA + extra);
                }
            }
            seen.add(text);
        }
        return seen.toString();
    }

    private String handle(Object[] page, Intent intent) {
        return handle(page, manager(page, intent));
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void expandBuildsAndSavesThePagePlaylistThatLoadBringsBack() throws Exception {
        // A zero answer latch lets the feed be served at once.
        server = PlaylistTest.serveFeed(FEED, new CountDownLatch(1), new CountDownLatch(0));
        // A player service is created so expanding can hand the new list to the service playing
        // the skeleton.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (int k = 0; k < PAGES.length; k++) {
            Object[] page = PAGES[k];
            String id = page[1] + "/playlist_" + k;
            // Nothing has been saved yet, so a load reports NOT_FOUND.
            assertEquals(id, "[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(page, load(page)));

            List<String> tracks = new ArrayList<String>();
            for (int i = 0; i < array(page, 2).length; i++) {
                // Expected URIs: podcast tracks become EPISODE, others keep their file entry.
                tracks.add("podcast".equals(array(page, 5)[i]) ? EPISODE : array(page, 2)[i]);
            }
            // A skeleton with only id and modes is given to both player and manager, so expand
            // fills it in and hands it over.
            Playlist.PlaylistExpander skeleton = expander(k);
            skeleton.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            skeleton.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            Playlist played = skeleton.build();
            player.get().setPlaylist(played);
            call(page, "setCurrentPlaylist", ClassParameter.from(Playlist.class, played));
            // EXPANDED carries the id; SAVED carries neither extra.
            assertEquals(id, "[PLAYLIST_EXPANDED " + id + ", PLAYLIST_SAVED]", handle(page, expand(page)));
            Playlist expanded = (Playlist) call(page, "getCurrentPlaylist");
            assertEquals(id, tracks, uris(expanded));
            // the service that played the playlist takes the expanded list over
            assertSame(id, expanded, player.get().getPlaylist());
            // The expanded list keeps the skeleton's modes and has the application class as owner.
            assertEquals(id, "SHUFFLE ALL_TRACKS " + app.getClass().getName(),
                    expanded.shuffleMode + " " + expanded.repeatMode + " " + expanded.ownerClassName);
            assertEquals(id, PlaylistStatus.SAVED, status(page));
            assertTrue(id, app.getFileStreamPath(page[1] + "_playlist.json").exists());

            // Clearing the current playlist makes the load read the file saved moments ago, which
            // is within DAY and so FRESH.
            call(page, "setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
            assertEquals(id, "[PLAYLIST_LOADED " + id + "]", handle(page, load(page)));
            assertEquals(id, PlaylistStatus.FRESH, status(page));
            assertEquals(id, tracks, uris((Playlist) call(page, "getCurrentPlaylist")));
        }
        player.destroy();
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleButTheLoadIntentTakesAnyAgeAndABrokenOneIsAnError() throws Exception {
        for (int k = 0; k < PAGES.length; k++) {
            Object[] page = PAGES[k];
            Playlist old = expander(k).withResources(app, (Integer) page[2], (Integer) page[3], (Integer) page[4], (Integer) page[5]).build();
            // Two days old against a one-day max age, so LOAD reports STALE.
            old.timestamp = System.currentTimeMillis() - 2 * DAY;
            new Playlist.PlaylistLoader(old).save(app, page[1] + "_playlist.json");

            assertEquals(old.id, "[PLAYLIST_NOT_LOADED STALE]", handle(page, load(page)));
            // The manager's own load intent carries no max age and loads the file whatever its
            // age.
            Intent loadIntent = (Intent) call(page, "createLoadIntent",
                    ClassParameter.from(Context.class, app), ClassParameter.from(String.class, page[1] + "_playlist.json"));
            assertEquals(old.id, "[PLAYLIST_LOADED " + old.id + "]", handle(page, loadIntent));

            // a file that can't be read as a playlist is a load error, not a load still running
            FileOutputStream out = app.openFileOutput(page[1] + "_playlist.json", 0);
            // Truncated JSON cannot be parsed, giving ERROR_LOADING both as broadcast and as
            // stored status.
            out.write("{\"id\": ".getBytes("UTF-8"));
            out.close();
            assertEquals(old.id, "[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(page, load(page)));
            assertEquals(old.id, PlaylistStatus.ERROR_LOADING, status(page));
        }
    }

    @Test
    public void statusHelpersReportTheStoredStatus() {
        for (Object[] page : PAGES) {
            // No status stored yet reads as UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, status(page));
            StringBuilder flags = new StringBuilder();
            for (PlaylistStatus stored : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
                // commit writes synchronously, so readStatus sees the value at once.
                app.getSharedPreferences(PKG + page[1] + ".PlaylistManager", 0).edit().putString("STATUS", stored.name()).commit();
                assertEquals(stored, status(page));
                for (String helper : new String[] {"isExpanding", "isLoadingOrExpanding", "isSavingOrExpanding"}) {
                    // charAt(2) gives E, L or S for the three helpers; the expected string shows
                    // LOADING sets only L, EXPANDING all three, SAVING only S, and SAVED none.
                    flags.append((Boolean) call(page, helper, ClassParameter.from(ContextWrapper.class, app)) ? helper.charAt(2) : '-');
                }
                flags.append(' ');
            }
            assertEquals((String) page[1], "-L- ELS --S --- ", flags.toString());
        }
    }

    @Test
    public void cancelStopsTheJobUnderWay() throws Exception {
        for (int k = 0; k < PAGES.length; k++) {
            Object[] page = PAGES[k];
            IntentServiceController<IntentService> manager = manager(page, load(page));
            // CANCEL reaches the service before its LOAD job runs, so the job ends with
            // CANCELLED_LOADING and no playlist id.
            manager.get().onStartCommand(intent(page, "CANCEL"), 0, 2);
            assertEquals((String) page[1], "[ERROR CANCELLED_LOADING]", handle(page, manager));

            // Only pages with a podcast track wait on the network, so only they can be cancelled
            // mid-expansion.
            if (Arrays.asList(array(page, 5)).contains("podcast")) {
                final CountDownLatch requested = new CountDownLatch(1);
                CountDownLatch answer = new CountDownLatch(1);
                server = PlaylistTest.serveFeed(FEED, requested, answer);
                final IntentServiceController<IntentService> expanding = manager(page, expand(page));
                final Intent cancel = intent(page, "CANCEL");
                // Cancels once the feed has been requested, while the expansion is still waiting
                // for its reply.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (requested.await(5, TimeUnit.SECONDS)) {
                                expanding.get().onStartCommand(cancel, 0, 2);
                            }
                        } catch (InterruptedException e) {
                            // the expansion then ends with the feed
                        }
                    }
                }).start();
                // The manager needs a current playlist to expand; its id appears in the cancel
                // error.
                call(page, "setCurrentPlaylist", ClassParameter.from(Playlist.class, expander(k).build()));
                String id = page[1] + "/playlist_" + k;
                assertEquals(id, "[ERROR CANCELLED_EXPANDING " + id + "]", handle(page, expanding));
                // The held reply is released and the server stopped before the next page.
                answer.countDown();
                server.stop(0);
                server = null;
            }
        }
    }
}
