/*
 * Robolectric tests for the stream-status task AudioLoadCallbacks, for StreamStatus.parse, and for
 * the tag-reading tasks AssetMetadataTask and LocalMetadataTask. Before each test a local HTTP
 * server starts on a free port and serves the page field, with 200 at /7.html and 404 elsewhere.
 * It also records the User-Agent of the last request. Each test starts a task with execute, and
 * finish then blocks on the background result and idles the main looper so the task's result
 * callback reaches a Recorder. Because one Recorder can serve several tasks, tests can assert both
 * the number and the order of callbacks across tasks.
 */
package com.mivorio.dev842139.app982151;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Records every callback a task makes, in order. */
    static final class Recorder implements AudioLoadCallbacks.AudioLoadListener, TrackInfoCallback {
        /**
         * Typed Object because one list holds StreamStatus values, error strings, TrackInfo values
         * and the null a failed tag read reports.
         */
        final List<Object> calls = new ArrayList<Object>();
        @Override public void onStreamStatus(StreamStatus status) { calls.add(status); }
        /**
         * The uri and code are joined with one space, so the failure test compares against strings
         * such as "not a url -1".
         */
        @Override public void onError(String uri, int code) { calls.add(uri + " " + code); }
        @Override public void onTrackInfo(TrackInfo info) { calls.add(info); }
    }

    private HttpServer server;
    private String userAgent;
    // What the server answers at /7.html: a SHOUTcast status page unless a test changes it.
    private String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>5,1,9,100,4,128,Artist - Song, Part 2</body></html>";
    private String base;

    @Before
    public void startStatusServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        // The real port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Overwritten on every request, so the field holds the agent of the most recent
                // request only.
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] bytes = page.getBytes("UTF-8");
                // Any other path still gets the same body, but with status 404.
                int code = exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404;
                // The exact byte count is sent as the length, so the response has a fixed length
                // rather than a chunked body.
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the body stream completes the exchange.
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopStatusServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Waits for the background work, then runs the result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task, boolean cancel) throws Exception {
        // Blocks until the background work is done. After 10 seconds it throws TimeoutException,
        // which fails the test instead of hanging it.
        task.get(10, TimeUnit.SECONDS);
        if (cancel) {
            // The background work has already finished here, but its result is still queued on the
            // paused main looper. Cancelling now makes AsyncTask deliver onCancelled instead of
            // onPostExecute when the looper runs.
            task.cancel(true);
        }
        // Runs the queued result message, which is when any Recorder callback happens.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void streamStatusLookupFetchesTheHostsStatusPage() throws Exception {
        Recorder recorder = new Recorder();
        AudioLoadCallbacks task = new AudioLoadCallbacks(recorder);
        // The stream path is not the status path. Fields in the assertions below only come from
        // the status page body.
        task.execute(base + "/;stream.mp3");
        finish(task, false);

        // Exactly one call means no error was reported before the status.
        assertEquals(1, recorder.calls.size());
        StreamStatus status = (StreamStatus) recorder.calls.get(0);
        // Field order in the body "5,1,9,100,4,128,..." is current listeners, online, peak, max,
        // unique, bitrate, then the title.
        assertEquals(1, status.online);
        assertEquals(5, status.currentListeners);
        assertEquals(4, status.uniqueListeners);
        assertEquals(9, status.peakListeners);
        assertEquals(100, status.maxListeners);
        assertEquals(128, status.bitrate);
        // The title is everything after the sixth comma, so the comma inside "Song, Part 2" stays
        // part of it.
        assertEquals("Artist - Song, Part 2", status.getSongTitle());
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
    }

    @Test
    public void failedLookupsReportTheUriWithItsCodeThenAnEmptyStatus() throws Exception {
        // Binding port 0 and then closing the socket yields a port with nothing listening, so a
        // connection to it is refused.
        ServerSocket closed = new ServerSocket(0);
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        // A web server that is not a SHOUTcast server answers 7.html with some other page.
        page = "<html><body><h1>Welcome</h1></body></html>";
        String[] uris = {unreachable, "not a url", base + "/stream"};
        // Expected codes: -1 for a refused connection and for text that is not a URL, and -3 when
        // the host answers but its page is not a status list.
        String[] codes = {" -1", " -1", " -3"};
        for (int i = 0; i < uris.length; i++) {
            Recorder recorder = new Recorder();
            AudioLoadCallbacks task = new AudioLoadCallbacks(recorder);
            task.execute(uris[i]);
            finish(task, false);
            assertEquals(2, recorder.calls.size());
            // The error always comes first, followed by the shared empty status rather than
            // nothing.
            assertEquals(uris[i] + codes[i], recorder.calls.get(0));
            // assertSame: an empty result is the single instance from StreamStatus.empty(), not an
            // equal copy.
            assertSame(StreamStatus.empty(), recorder.calls.get(1));
        }
    }

    @Test
    public void parseReadsTheCommaListAndGivesEmptyForAnythingElse() {
        // Here the online field, second in the list, is 0, bitrate is the sixth field (64), and
        // the trailing newline is not kept in the title.
        StreamStatus status = StreamStatus.parse("0,0,3,50,2,64,A, B, and C\n");
        assertEquals(0, status.online);
        assertEquals(64, status.bitrate);
        assertEquals("A, B, and C", status.getSongTitle());
        // A trailing comma with nothing after it gives an empty title, not null.
        assertEquals("", StreamStatus.parse("1,1,1,1,1,96,").getSongTitle());

        // Only five numbers before the body ends, one short of the six required.
        assertSame(StreamStatus.empty(), StreamStatus.parse("<html><body>1,1,1,1,96</body></html>"));
        // A non-numeric field ("one") rejects the whole list.
        assertSame(StreamStatus.empty(), StreamStatus.parse("<html><body>1,one,1,1,1,96,Song</body></html>"));
        assertSame(StreamStatus.empty(), StreamStatus.parse(null));
        assertEquals("", StreamStatus.empty().getSongTitle());
    }

    @Test
    public void tagTasksReadTitleArtistAlbumAndYear() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        // The file gets 256 bytes so the 16..144 slice used below lies inside it.
        out.write(new byte[256]);
        out.close();
        // An asset is a slice of the package file, opened with an offset and a length.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 128);
        // The shadow keys metadata by descriptor, offset and length. The asset task therefore
        // finds it only if it passes the descriptor's own start offset and length.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 16, 128);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Local");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The local path has both YEAR 1999 and DATE 2008, and the result expects 1999, so YEAR
        // takes precedence. The asset has only DATE and gets 2008, its first four characters.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");

        Recorder recorder = new Recorder();
        AssetMetadataTask assetTask = new AssetMetadataTask(recorder);
        assetTask.execute(afd);
        finish(assetTask, false);
        LocalMetadataTask localTask = new LocalMetadataTask(recorder);
        localTask.execute(path);
        finish(localTask, false);

        // Both tasks share one recorder. Each finish completes before the next execute, so the
        // asset result is first.
        assertEquals(2, recorder.calls.size());
        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        assertEquals("Tone Band Record 2008", info.title + " " + info.artist + " " + info.album + " " + info.year);
        info = (TrackInfo) recorder.calls.get(1);
        // Artist and album were never set for this path, so those fields come out null.
        assertEquals("Local null null 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void unreadableSourceGivesNullInfo() throws Exception {
        // The file is never created.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp3").getPath();
        // The host's retriever throws for a file it can't read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        Recorder recorder = new Recorder();
        LocalMetadataTask task = new LocalMetadataTask(recorder);
        task.execute(path);
        finish(task, false);
        assertEquals(1, recorder.calls.size());
        // A failed read reports a single null TrackInfo, not an error.
        assertNull(recorder.calls.get(0));
    }

    @Test
    public void cancelledTasksCallNobody() throws Exception {
        Recorder recorder = new Recorder();
        AudioLoadCallbacks streamTask = new AudioLoadCallbacks(recorder);
        streamTask.execute(base + "/;stream.mp3");
        finish(streamTask, true);
        LocalMetadataTask localTask = new LocalMetadataTask(recorder);
        // No metadata is registered for this path. That does not matter, because the task is
        // cancelled before its result is delivered.
        localTask.execute("/sdcard/a.mp3");
        finish(localTask, true);
        // Neither the status task nor the tag task reported anything once cancelled.
        assertEquals(0, recorder.calls.size());
    }
}
