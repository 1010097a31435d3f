/*
 * Drives AudioCacheService end to end against a local HTTP server. Each test starts or binds the
 * service, calls onStartCommand or its methods directly, runs by hand the helper service it
 * started, then polls until the expected local broadcast appears; a receiver records the
 * broadcasts in arrival order. The gate latch holds a "slow" download after its first 1000 bytes.
 * Caches registered by file name and LocalBroadcastManager last for the whole process, so setUp
 * clears the names used and tearDown destroys every service built. The last test uses
 * AudioCacheMap alone to check eviction.
 */
package com.mivorio.dev842139.app982151;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefixes the service uses for its request actions, its broadcast actions and its extras;
     * actions() strips BROADCAST to leave short names.
     */
    private static final String ACTION = "com.mivorio.dev842139.app982151.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev842139.app982151.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev842139.app982151.extra.";

    private Application app;
    private HttpServer server;
    private String base;
    private String acceptHeader;
    /**
     * Single use: a test opens it to release a held download, and tearDown opens it too so no
     * handler thread waits out its 10 seconds.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver recorder;
    private ServiceController<FileDownloader> downloader;
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry of cache maps is process-wide, so it outlives a test
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Registering null for a name clears any map a previous test left under it, as the
        // fresh-process step further down relies on.
        AudioCacheService.registerCache("Audio540510_cache.dat", null);

        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                // Paths ending in .html answer as a web page, which the service must treat as an
                // error rather than audio.
                boolean page = exchange.getRequestURI().getPath().endsWith(".html");
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // The declared length is 3000, but only 1000 bytes are flushed at first, so a held
                // download shows progress 1000 of 3000.
                exchange.sendResponseHeaders(200, 3000);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(new byte[1000]);
                    out.flush();
                    // "slow" files send the rest only when the test opens the gate
                    if (exchange.getRequestURI().getPath().startsWith("/slow"))
                        gate.await(10, TimeUnit.SECONDS);
                    out.write(new byte[2000]);
                    out.close();
                } catch (InterruptedException | IOException e) {
                    // A broken connection or an interrupted wait ends the exchange without the
                    // remaining bytes.
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"})
            filter.addAction(BROADCAST + name);
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivery runs on the main looper, so entries appear only when waitFor or a test
                // idles it.
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is process-wide too: the services' receivers must go with the test
        for (ServiceController<AudioCacheService> cache : caches)
            cache.destroy();
        if (downloader != null)
            downloader.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        gate.countDown();
        server.stop(0);
    }

    private AudioCacheService startCache() {
        // Only create runs here; start requests go straight to onStartCommand through start().
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(cache);
        return cache.get();
    }

    // Binds the way the pages do and returns the service from the binder
    private AudioCacheService bindCache() {
        return (AudioCacheService) ((ServiceBinder) startCache().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    private void start(AudioCacheService service, Intent intent) {
        // Every request uses flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    private Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    // Runs the helper service the cache service started last, as the system would
    @SuppressWarnings("unchecked")
    private void runNextService() throws Exception {
        // Takes and removes the oldest service start recorded on the application, so calls must
        // match the order in which the cache service started its helpers.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        if (serviceClass == FileDownloader.class) {
            // One FileDownloader controller is kept for the whole test, so later downloader
            // intents reach the instance already running the download.
            if (downloader == null)
                downloader = Robolectric.buildService(FileDownloader.class, intent).create();
            downloader.withIntent(intent).startCommand(0, 1);
        } else {
            // Any other helper is an IntentService, built fresh and run once with its intent.
            Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create().startCommand(0, 1);
        }
    }

    private interface Condition {
        boolean holds();
    }

    private void waitFor(Condition condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
        // queued broadcasts and posted work are delivered before the next check.
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.holds());
    }

    private Condition received(final String name) {
        return new Condition() {
            @Override
            public boolean holds() {
                return actions().contains(name);
            }
        };
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(BROADCAST.length()));
        return names;
    }

    @Test
    public void downloadShowsProgressThenStoresTheFileAndAnswersAlreadyInCacheAfter() throws Exception {
        AudioCacheService service = startCache();
        final String uri = base + "slow/song.mp3";
        start(service, download(uri));
        runNextService();

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // 1000 is exactly the byte count flushed before the server waits on the gate.
                return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) == 1000;
            }
        });
        assertEquals(3000, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        gate.countDown();
        waitFor(received("DOWNLOADED"));

        // The first broadcast shows the download began and the second that it finished; the second
        // carries the stored path.
        assertEquals("[DOWNLOADING, DOWNLOADED]", actions().toString());
        assertEquals("audio/*", acceptHeader);
        File file = new File(broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(3000, file.length());
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());

        // The same URI again is answered from the cache, as the third broadcast, with the same
        // path and no new helper service.
        start(service, download(uri));
        waitFor(received("ALREADY_IN_CACHE"));
        assertEquals(file.getPath(), broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
        // nothing to download: the foreground that the request started ends with it
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAnUnreachableServerIsAnError() throws Exception {
        AudioCacheService service = startCache();
        start(service, download(base + "landing.html"));
        runNextService();
        waitFor(received("ERROR"));

        // Binding and closing a socket leaves a local port with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        start(service, download("http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3"));
        runNextService();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // The fourth broadcast, index 3, is the second error.
                return actions().lastIndexOf("ERROR") == 3;
            }
        });
        assertEquals("[DOWNLOADING, ERROR, DOWNLOADING, ERROR]", actions().toString());
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + "landing.html").state);
        // A failed download leaves no file at the path the item would use.
        assertFalse(new File(service.getFilePath(base + "landing.html")).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final AudioCacheService service = bindCache();
        final String uri = base + "slow/long.mp3";
        // Bound use calls the service's methods directly instead of sending start intents.
        service.download(uri);
        runNextService();
        waitFor(received("DOWNLOADING"));

        service.cancelDownload(uri);
        // Runs the helper the cancel started, before the gate opens, so the download is stopped
        // while it still waits for its remaining 2000 bytes.
        runNextService();
        gate.countDown();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return service.getItem(uri).state == CacheItem.CacheState.CANCELLED;
            }
        });
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Neither the final file nor the partial temp file is left behind.
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService service = startCache();
        String uri = base + "song.mp3";
        start(service, download(uri));
        runNextService();
        waitFor(received("DOWNLOADED"));
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // A DELETE request names the URI the same way as a download.
        start(service, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
        waitFor(received("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isAvailable(uri));
    }

    @Test
    public void theIndexSurvivesASaveAndAFreshLoad() throws Exception {
        AudioCacheService service = bindCache();
        // Choosing the current cache file starts a helper that loads it.
        service.setCurrentItem("audio_cache.dat");
        runNextService(); // the loader finds no file yet
        // The flag set here comes back as pinned after the reload.
        service.setItemFlag("http://example.com/a.mp3", true);
        service.setItemProgressStatus("http://example.com/a.mp3", 1234, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE starts a saver helper that writes the current map, and it answers SAVED.
        start(service, new Intent(ACTION + "SAVE_CACHE"));
        runNextService();
        waitFor(received("SAVED"));

        // A new process: nothing registered, a new service
        caches.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = bindCache();
        start(fresh, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        runNextService();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // The loader registers the map under its file name once read, so this waits for
                // that registration.
                return AudioCacheService.getCache("audio_cache.dat") != null;
            }
        });
        // The item is read only after the loaded map is registered, so that it becomes the current
        // one.
        fresh.setCurrentItem("audio_cache.dat");
        CacheItem item = fresh.getItem("http://example.com/a.mp3");
        assertTrue(item.pinned);
        assertEquals(1234, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void loadAndMergeTakesInAPagesOldCacheFileAndDeletesIt() throws Exception {
        // A map of at most 10 entries, saved under a page's own cache file name, stands for the
        // data a page kept before the shared file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress("http://example.com/old.mp3", 77);
        old.save(app, "Audio540510_cache.dat");

        AudioCacheService service = bindCache();
        service.setCurrentItem("audio_cache.dat");
        runNextService();
        service.setItemProgress("http://example.com/new.mp3", 5);
        service.loadAndMerge("Audio540510_cache.dat");
        runNextService();
        waitFor(received("LOADED"));
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return !app.getFileStreamPath("Audio540510_cache.dat").exists();
            }
        });
        // After the merge, the current map holds both the old page's item, with progress 77, and
        // the item set beforehand, with progress 5.
        assertEquals(77, service.getItem("http://example.com/old.mp3").progress);
        assertEquals(5, service.getItem("http://example.com/new.mp3").progress);
        assertEquals(77, AudioCacheService.getCache("audio_cache.dat").getItem("http://example.com/old.mp3").progress);
        // The page's file is deleted and its registration is cleared.
        assertEquals(null, AudioCacheService.getCache("Audio540510_cache.dat"));
    }

    @Test
    public void aDownloadWithAutoplayFiresItsIntentWhenDone() throws Exception {
        final List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        // A plain broadcast that the download passes on as its autoplay intent when it finishes.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);

        AudioCacheService service = startCache();
        start(service, download(base + "song.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        runNextService();
        waitFor(received("DOWNLOADED"));
        // One more idle delivers the broadcast the pending intent sent after DOWNLOADED, and it
        // must arrive exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, played.size());
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsSavedInThatFile() throws Exception {
        AudioCacheService service = bindCache();
        service.setCurrentItem("audio_cache.dat");
        runNextService();
        String uri = base + "slow/song.mp3";
        service.download(uri);
        runNextService();
        waitFor(received("DOWNLOADING"));

        // Switching files while the download still waits on the gate makes the service save the
        // old file and load the new one.
        service.setCurrentItem("Audio540510_cache.dat");
        runNextService(); // saver of audio_cache.dat
        runNextService(); // loader of Audio540510_cache.dat
        gate.countDown();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Peeks without removing, waiting until the finished download has started its
                // updater.
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        runNextService(); // updater
        waitFor(received("DOWNLOADED"));

        // A separate map read straight from the file shows the finished state was written into the
        // file that was current when the download began.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "audio_cache.dat");
        assertTrue(saved.isAvailable(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        // The now-current map, loaded from the other file, does not track the URI.
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void evictionPastMaxEntriesDeletesTheEntrysFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With room for one entry, adding a second evicts the first, and the listener hears of
        // each eviction with its key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.EntryDeleteListener() {
            @Override
            public void onEntryDeleted(String key, String path, boolean success) {
                deleted.add(key + " " + success);
            }
        });
        // The cache directory may not exist yet, and the entry's file needs it.
        new File(map.getDirectory()).mkdirs();
        String path = map.makeUniquePath("http://example.com/a.mp3");
        map.setFilePath("http://example.com/a.mp3", path);
        assertTrue(new File(path).createNewFile());

        // Adding b pushes a out, deleting a's file and its tracking, and reports success as true.
        map.setStatus("http://example.com/b.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(new File(path).exists());
        assertFalse(map.isTracked("http://example.com/a.mp3"));
        assertEquals("[http://example.com/a.mp3 true]", deleted.toString());
    }
}
