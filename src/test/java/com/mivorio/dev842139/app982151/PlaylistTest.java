/*
 * Robolectric tests of Playlist, its PlaylistExpander and PlaylistLoader, AudioItem and
 * PlaylistAdapter. Each test builds a playlist in one of two ways: from the page's string arrays
 * (page518) or from generated asset names (tracks). It then checks navigation, id matching,
 * podcast expansion, the JSON save and load round trip, parceling, and the RecyclerView rows.
 * Podcast tests send all HTTP through a local HttpServer, which serveFeed installs as the JVM-wide
 * http proxy through system properties. For that reason tearDown must clear those properties and
 * stop the server, or later tests would be routed to a dead port. Two latches let a test hold the
 * feed response open so it can cancel an expansion in mid-read.
 */
package com.mivorio.dev842139.app982151;

import android.app.Application;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The first item has both a plain author and an itunes:author, plus a date and a duration. The
     * second has only a plain author and an enclosure. This lets
     * podcastEntryExpandsIntoItsEpisodes check which author field each episode ends up with.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><itunes:author>Channel</itunes:author>"
            + "<item><title>Episode 2</title><description>Second</description><author>a@example.com</author>"
            + "<itunes:author>Ann</itunes:author><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<itunes:duration>12:34</itunes:duration><enclosure url=\"http://podcast.example.com/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 1</title><description>First</description><author>bob@example.com</author>"
            + "<enclosure url=\"http://podcast.example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /**
     * Runs even when a test fails, so the proxy settings and the listening server never leak into
     * the next test in the same JVM.
     */
    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the feed (after the latch opens) for any absolute request URI, as a proxy would. */
    static HttpServer serveFeed(final String feed, final CountDownLatch requested, final CountDownLatch answer)
            throws IOException {
        // Port 0 lets the OS choose a free port, read back below with getAddress. A backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A client that uses a proxy sends the absolute URI, so the single "/" context receives
        // every feed URL whatever its host.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Tells the test that a request has arrived before the handler blocks, so the test
                // knows the client is inside the feed read.
                requested.countDown();
                try {
                    // With a latch already at zero this returns at once. Otherwise it waits until
                    // the test counts down, for at most 20 seconds. The result is ignored, so
                    // after a timeout the feed is still sent.
                    answer.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the handler returns without sending a response.
                    return;
                }
                byte[] body = feed.getBytes("UTF-8");
                // The length is that of the UTF-8 bytes, not the character count, so the declared
                // Content-Length matches what is written.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Set only after start, since the port is known only then. From here on, http connections
        // in this JVM go through the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /**
     * Sets the id before withResources and build. The expander test expects the folder to be the
     * part of this id before the slash.
     */
    private Playlist page518() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio540518/playlist_4";
        return expander.withResources(app, R.array.Audio540518_track_files, R.array.Audio540518_track_titles,
                R.array.Audio540518_track_descriptions, R.array.Audio540518_track_types).build();
    }

    /**
     * The same names serve as file, title and description, and every entry is an asset, so no
     * network is involved.
     */
    private Playlist tracks(int count, Playlist.RepeatMode repeat) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        Playlist playlist = new Playlist.PlaylistExpander("Audio540510/playlist_2", "Tones")
                .addTracks(files, files, files, types).build();
        // The repeat mode is a plain field that is set after build.
        playlist.repeatMode = repeat;
        return playlist;
    }

    @Test
    public void sequentialAdvanceStopsAtTheEndWhenRepeatIsOff() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.OFF);
        // On a freshly built playlist, the first automatic advance lands on track 0.
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        // Advancing past the last track with repeat off gives -1, meaning no current track.
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last of 3. The advance wraps to 0, and previous then wraps back to 2.
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartStaysOnTheFirstTrack() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.previous();
        // The second previous call is already at index 0 and stays there instead of wrapping,
        // because repeat is off.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsOnTrackEndButManualNextMovesOn() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // An automatic advance in ONE_TRACK mode stays on track 1. A manual one moves to 2.
        playlist.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.TrackAdvance.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = tracks(8, Playlist.RepeatMode.OFF);
        // The shuffle mode is set and the index chosen before shuffle(), so the shuffled order can
        // begin from track 5.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(5);
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        List<Integer> order = new ArrayList<Integer>();
        // The loop walks until the index becomes -1. It ends because repeat is off, so the
        // shuffled order runs out instead of wrapping.
        for (int i = playlist.getCurrentIndex(); i != -1; i = playlist.getCurrentIndex()) {
            played.add(i);
            order.add(i);
            playlist.advance(Playlist.TrackAdvance.MANUAL);
        }
        // Eight steps with eight distinct indices prove that no track repeats and none is skipped.
        assertEquals(8, order.size());
        assertEquals(8, played.size());
        assertEquals(Integer.valueOf(5), order.get(0));
    }

    @Test
    public void matchesComparesIdsAndSameAsIdentity() {
        Playlist one = page518();
        Playlist two = page518();
        // Playlists built separately with the same id match. A null argument, or a playlist with
        // another id, does not. sameAs holds only for the same object.
        assertTrue(one.matches(two));
        assertFalse(one.matches(null));
        assertFalse(one.matches(tracks(1, Playlist.RepeatMode.OFF)));
        assertTrue(one.sameAs(one));
        assertFalse(one.sameAs(two));
    }

    @Test
    public void expanderBuildsThePageFromItsArraysAndAnEmptySkeletonWithoutThem() {
        // Takes the types array first, then the files array. The 518 page qualifies and the 483
        // page does not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio540518_track_types, R.array.Audio540518_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio540483_track_types, R.array.Audio540483_track_files));

        Playlist playlist = page518();
        assertEquals("Audio540518", playlist.folder);
        // Here the podcast entry at index 4 stays a single PODCAST item, giving 5 items. Compare
        // the 6 items that podcastEntryExpandsIntoItsEpisodes gets when a feed is served.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).trackType.isLiveStream());
        assertTrue(playlist.getItem(3).isCacheable());
        assertEquals(AudioItem.TrackType.PODCAST, playlist.getItem(4).trackType);
        // indexOf on a track's own URI gives back its index.
        assertEquals(3, playlist.indexOf(playlist.getUri(3)));
        // An index one past the end returns null rather than throwing.
        assertNull(playlist.getItem(5));

        // An expander with no tracks added still builds: the result is an empty playlist that
        // keeps the repeat mode and owner class name set on the expander.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.id = "Audio540518/playlist_4";
        skeleton.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        skeleton.ownerClassName = "Owner";
        Playlist empty = skeleton.build();
        assertEquals(0, empty.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, empty.repeatMode);
        assertEquals("Owner", empty.ownerClassName);
    }

    @Test
    public void podcastEntryExpandsIntoItsEpisodes() throws Exception {
        // Nothing waits on the requested latch here. The answer latch starts at zero, so the feed
        // is sent without delay.
        server = serveFeed(FEED, new CountDownLatch(1), new CountDownLatch(0));
        String[] files = app.getResources().getStringArray(R.array.Audio540518_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio540518_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio540518_track_descriptions);
        String[] types = app.getResources().getStringArray(R.array.Audio540518_track_types);
        long before = System.currentTimeMillis();

        // addTracks fetches the podcast entry's feed through the proxy and puts its episodes in
        // place of that entry.
        Playlist playlist = new Playlist.PlaylistExpander("Audio540518/playlist_4", null)
                .addTracks(files, titles, descriptions, types).build();

        // The four non-podcast entries plus two episodes give 6. The episodes start at index 4,
        // where the podcast entry stood.
        assertEquals(6, playlist.size());
        AudioItem episode = playlist.getItem(4);
        assertEquals("http://podcast.example.com/e2.mp3", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        // The episode's itunes:author wins over its plain author.
        assertEquals("Ann", episode.author);
        assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", episode.pubDate);
        assertEquals("12:34", episode.duration);
        assertTrue(episode.isCacheable());
        // Episode 1 has no itunes:author, so the plain author is used.
        assertEquals("bob@example.com", playlist.getItem(5).author);
        // The timestamp is taken during expansion, so it is at or after the time read before
        // build.
        assertTrue(playlist.timestamp >= before);
    }

    @Test
    public void cancelStopsAnExpansionWhileItReadsAFeed() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        server = serveFeed(FEED, requested, answer);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio540488/playlist_1", null);
        // The expansion runs on its own thread because addTracks blocks while the server holds
        // back the feed.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The podcast comes first, so the worker blocks on it before it reaches the asset.
                expander.addTracks(new String[] {"http://podcast.example.com/news.xml", "a.wav"},
                        new String[] {"P", "A"}, new String[] {"", ""}, new String[] {"podcast", "asset"});
            }
        });
        worker.start();
        // Waits until the server has seen the request, which proves the worker is in the middle of
        // reading the feed.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());

        // Cancels while the response is still withheld. The worker must then end within the join
        // even though no feed bytes have arrived.
        expander.cancel();
        worker.join(5000);
        // Releasing the handler only after the join proves that the cancel, not the response,
        // ended the worker. It also frees the server thread before tearDown stops it.
        answer.countDown();
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander builds nothing.
        assertNull(expander.build());
    }

    @Test
    public void loaderRoundTripKeepsTheExpansionTime() throws Exception {
        Playlist playlist = page518();
        // A fixed value shows that the loader keeps the saved expansion time rather than stamping
        // a new one.
        playlist.timestamp = 1234L;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.getItem(3).author = "Ann";
        new Playlist.PlaylistLoader(playlist).save(app, "Audio540518_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reads the file that save wrote into the app's private files under the same name.
        loader.load(app, "Audio540518_playlist.json");
        assertFalse(loader.hasFailed());
        assertEquals(1234L, loader.timestamp);
        Playlist read = loader.getPlaylist(app);
        assertTrue(read.matches(playlist));
        assertEquals("Audio540518", read.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(5, read.size());
        assertEquals("Ann", read.getItem(3).author);
        // album was never set and is still null after the round trip.
        assertNull(read.getItem(3).album);
        assertEquals(AudioItem.TrackType.PODCAST, read.getItem(4).trackType);
    }

    @Test
    public void loaderThrowsForAMissingFileAndFailsOnABrokenOne() throws Exception {
        try {
            // A missing file is thrown out of load as FileNotFoundException. A file that exists
            // but cannot be parsed is reported through hasFailed instead.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is Context.MODE_PRIVATE. The content is truncated JSON.
        FileOutputStream out = app.openFileOutput("broken.json", 0);
        out.write("{\"id\": ".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "broken.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void audioItemSurvivesAParcelAndTypeTokensParse() {
        AudioItem item = new AudioItem("http://audio.example.com/a.mp3", "A", "Desc", AudioItem.TrackType.REMOTE);
        item.duration = "1:00";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound to the start so the same bytes are read back.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Desc", copy.description);
        assertEquals("1:00", copy.duration);
        assertEquals(AudioItem.TrackType.REMOTE, copy.trackType);

        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("asset"));
        assertEquals(AudioItem.TrackType.LIVE_STREAM, AudioItem.TrackType.parse("stream"));
        assertEquals(AudioItem.TrackType.PODCAST, AudioItem.TrackType.parse("podcast"));
        // A real item is not the same as AudioItem.empty().
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
    }

    @Test
    public void adapterShowsRowsMarksTheCurrentOneAndPassesTapsAndLongPresses() {
        final List<String> calls = new ArrayList<String>();
        Playlist playlist = page518();
        playlist.setCurrentIndex(1);
        // Both listeners record into one list, so the final check also proves the order of the
        // calls.
        PlaylistAdapter adapter = new PlaylistAdapter(app, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, null, R.layout.audio_list_row_audio540518);
        // Before setPlaylist the adapter shows no rows.
        assertEquals(0, adapter.getItemCount());
        adapter.setPlaylist(playlist);

        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // RecyclerView creates its child rows only during measure and layout. A fixed 480 by 2000
        // area is tall enough for all five rows to be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        assertEquals(5, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Evening hum", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short low tone.", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // Only the row at the playlist's current index, 1, is marked selected.
        assertTrue(row.isSelected());
        assertFalse(list.getChildAt(0).isSelected());

        row.performClick();
        assertTrue(list.getChildAt(3).isLongClickable());
        // Building a context menu for row 3 reaches the ContextMenuListener with that row's
        // position.
        list.getChildAt(3).createContextMenu(new ContextMenuBuilder(app));
        assertEquals("[click 1, menu 3]", calls.toString());
        // The adapter hands out the playlist's own item object, not a copy.
        assertSame(playlist.getItem(3), adapter.getItem(3));
    }
}
