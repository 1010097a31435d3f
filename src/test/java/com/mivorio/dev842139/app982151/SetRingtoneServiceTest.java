package com.mivorio.dev842139.app982151;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private LegacyMediaProvider media;
    private HttpServer server;

    /**
     * The media store as an app targeting SDK 28 sees it: a row keeps the _data path the app gives.
     * (The host's own FakeMediaProvider models the scoped storage of SDK 29+ and refuses _data.)
     */
    public static class LegacyMediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
        // The pages' SetRingtoneReceiver filter.
        IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    private Playlist page510() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio540510/playlist_1";
        return expander.withResources(app, R.array.Audio540510_track_files, R.array.Audio540510_track_titles,
                R.array.Audio540510_track_descriptions, R.array.Audio540510_track_types).build();
    }

    /** Starts the service with the intent a page's setSound sends, then runs the posted toast and broadcast. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    private ContentValues lastInsert() {
        return media.rows.get(media.rows.size() - 1);
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachKind() throws IOException {
        Playlist playlist = page510();
        AudioItem item = playlist.getItem(0);
        byte[] asset = Files.readAllBytes(new File("src/main/assets/Audio540510/" + item.uri).toPath());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] toasts = {"Ringtone set", "Notification sound set", "Alarm sound set"};
        for (int i = 0; i < 3; i++) {
            setSound(item, playlist.folder, types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), item.uri);
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            ContentValues values = lastInsert();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Morning bell", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j, values.getAsBoolean(flags[j]));
            }
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingAssetGivesErrorAndLeavesTheDefault() {
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), "Audio540510",
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR"), broadcasts);
        assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void remoteTrackIsDownloadedAndSet() throws IOException {
        final byte[] body = "remote audio bytes".getBytes("UTF-8");
        final List<String> requested = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requested.add(exchange.getRequestURI().toString());
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The page's remote track names audio.example.com; the server answers as its proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Playlist playlist = page510();
        AudioItem item = playlist.getItem(3);
        setSound(item, playlist.folder, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Arrays.asList(item.uri), requested);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "track_540510.mp3");
        assertArrayEquals(body, Files.readAllBytes(copy.toPath()));
        assertEquals("audio/mpeg", lastInsert().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Notification sound set", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }
}
