/*
 * Robolectric tests of SetRingtoneService, started the way a page's setSound starts it: with an
 * AudioItem, a folder and a RingtoneManager type as extras. setSound runs the intent on the test
 * thread, then idles the main looper so that the toast and the local broadcast posted by the
 * service are delivered. The receiver registered in setUp records each result action in order. The
 * outcome is checked through RingtoneManager's default URI for the type: defaultSound reads that
 * URI's bytes and its media store row through the content resolver. The remote test installs a
 * local HttpServer as the JVM's http proxy, and tearDown removes it.
 */
package com.mivorio.dev842139.app982151;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
    /**
     * Action strings in the order they were received. JUnit makes a new test instance per test, so
     * the list starts empty each time.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        // The pages' SetRingtoneReceiver filter.
        IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers registered on the same LocalBroadcastManager, so
        // this records exactly what the service sends there.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Clears the proxy settings so later tests do not route HTTP to a stopped server.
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
        // handleIntent runs the service's work synchronously on the test thread, so the sound is
        // already set when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Runs what the service posted to the main thread, such as the toast and the broadcast,
        // before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** The media store's row of the default sound of the type; asserts that its bytes are the given ones. */
    private ContentValues defaultSound(int type, byte[] bytes) throws IOException {
        // The test reads the default URI back for each type. This URI is null when no default is
        // set, as the missing-asset test checks.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        InputStream in = app.getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8 KB chunks until read returns -1, so the whole stored sound is
            // compared.
            for (int count; (count = in.read(buffer)) != -1; ) {
                read.write(buffer, 0, count);
            }
            assertArrayEquals(bytes, read.toByteArray());
        } finally {
            in.close();
        }
        // Querying the same URI gives its single media store row, which is copied column by column
        // into the returned values.
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        try {
            assertTrue(cursor.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachKind() throws IOException {
        Playlist playlist = page510();
        AudioItem item = playlist.getItem(0);
        // The asset's bytes are read from the source tree, relative to the working directory. An
        // asset item's uri is its file name inside the page folder.
        byte[] asset = Files.readAllBytes(new File("src/main/assets/Audio540510/" + item.uri).toPath());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] toasts = {"Ringtone set", "Notification sound set", "Alarm sound set"};
        // All three kinds are set in turn within one test. Each call must raise only its own flag:
        // for i = 1, the notification, IS_NOTIFICATION is 1 and the ringtone and alarm flags are
        // not.
        for (int i = 0; i < 3; i++) {
            setSound(item, playlist.folder, types[i]);
            ContentValues values = defaultSound(types[i], asset);
            assertEquals(item.uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The stored file goes under the standard directory that matches the kind of sound.
            assertTrue(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(folders[i]));
            assertEquals("Morning bell", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j, values.getAsInteger(flags[j]) == 1);
            }
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // One RINGTONE_SET per call and no ERROR.
        assertEquals(Arrays.asList("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingAssetGivesErrorAndLeavesTheDefault() {
        // An asset name that does not exist in the folder.
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), "Audio540510",
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList("com.mivorio.dev842139.app982151.SetRingtoneService.ERROR"), broadcasts);
        assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
        // The failure leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // The external audio table stays empty, so a failure leaves no partial row behind.
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void remoteTrackIsDownloadedAndSet() throws IOException {
        final byte[] body = "remote audio bytes".getBytes("UTF-8");
        final List<String> requested = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Because the server acts as a proxy, the request URI is the absolute track URL.
                // That is why it can be compared with item.uri.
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
        // Exactly one download was made, for the track's own URL.
        assertEquals(Arrays.asList(item.uri), requested);
        ContentValues values = defaultSound(RingtoneManager.TYPE_NOTIFICATION, body);
        // The stored name and MIME type are checked as fixed values here, not derived from
        // item.uri as in the asset test.
        assertEquals("track_540510.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Notification sound set", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }
}
