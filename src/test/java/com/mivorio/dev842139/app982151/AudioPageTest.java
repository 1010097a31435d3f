/*
 * Drives one audio page end to end: a concrete subclass names the page and its differences, and
 * every test here then runs against that page. setUp starts a local HTTP server, routes the JVM's
 * HTTP proxy to it and keys asset data sources by offset. tearDown undoes each of these once the
 * page and service are gone. The helpers open the page, lay out its list, click, pick menu and
 * context items and answer dialogs, each followed by host.runServices so the service's replies
 * reach the page before the next assertion. requests, statusPage and spinningWhileFetched are
 * shared with the server thread.
 */
package com.mivorio.dev842139.app982151;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every audio page does, tried as a user does them: each page's test names its page and
 * what differs between pages (its arrays, its live-stream row, whether it expands a podcast feed,
 * the fields of its share text). The host's part is played by AudioPageHost; a server on
 * 127.0.0.1 answers as the stream's status page (/7.html) and as the podcast feeds' host.
 */
public abstract class AudioPageTest {

    /**
     * One item, so each podcast row expands into exactly one episode row titled "Episode 1".
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><item><title>Episode 1</title>"
            + "<enclosure url=\"http://podcast.example.com/e1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    /**
     * Seven comma fields; the live-stream test shows how the page reads them: 5 listeners, 9 peak,
     * 100 max, 4 unique, 128 kbps, and the song after the last comma.
     */
    private static final String STATUS = "<html><body>5,1,9,100,4,128,Artist - Song</body></html>";

    /** The page. */
    abstract Class<? extends MivorioActivity> pageClass();

    /** R.array.Audio5405NN_track_titles. */
    abstract int titlesArray();

    /** R.array.Audio5405NN_track_types. */
    abstract int typesArray();

    /** The row of the live stream. */
    abstract int liveStreamRow();

    /** True when the page holds a podcast feed, which its manager expands. */
    abstract boolean expandable();

    /** Sets the three fields the page's share text names to "A", "B" and "C", in its order. */
    abstract void setShareFields(AudioItem item);

    /**
     * A new host, and with it a new AudioService, for each test, since JUnit makes one instance of
     * the class per test.
     */
    final AudioPageHost host = new AudioPageHost();
    final Application app = host.app;
    /**
     * controller and page are replaced whenever a test reopens or recreates the page; the server
     * handler reads page, which stays null until open sets it.
     */
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity page;
    private HttpServer server;
    /** The paths asked of the server, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** What the server answers at /7.html. */
    volatile String statusPage = STATUS;
    /** Whether the refresh item spun while the feed was fetched. */
    volatile Boolean spinningWhileFetched;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; the proxy settings below read the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // No connection is kept alive past the test.
                exchange.getResponseHeaders().set("Connection", "close");
                // Recorded before answering, so the list is complete by the time the page has its
                // reply.
                requests.add(path);
                String body = FEED;
                if (path.equals("/7.html")) {
                    body = statusPage;
                } else if (page != null) {
                    // Read on the server thread while the page waits for the feed, the only moment
                    // the spinner's presence can be seen; status-page fetches leave it untouched.
                    spinningWhileFetched = refreshItem() != null && refreshItem().getActionView() != null;
                }
                byte[] bytes = body.getBytes("UTF-8");
                // The exact length is sent, so the body goes out without chunking and the client
                // reads it to its end.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // The page's hosts (stream.example.com, podcast.example.com) are reached through it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Only plain http is routed this way; the handler then sees the path of each full URL the
        // page asks for.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An asset opened by the page is known to the host by its offset in the package.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // trackInfoShowsTheAssetsTags builds its metadata key the same way, so this string
                // form must stay in step with it.
                return "asset@" + offset;
            }
        });
    }

    @After
    public void tearDown() {
        // The page leaves as Android ends it, taking its receivers off the shared LocalBroadcastManager.
        if (page != null && !page.isDestroyed()) {
            // Only a page not yet destroyed is taken down; tests that destroy it themselves leave
            // page pointing at a destroyed activity.
            controller.pause().stop().destroy();
        }
        // The service is destroyed only after the page has gone through its own teardown.
        host.tearDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // Clears the transform set in setUp along with the other data-source state, so the next
        // test starts with none.
        DataSource.reset();
    }

    /** Opens the page as AudioPageHost.open does, with the page known while its services run. */
    void open(Intent intent) {
        // setup runs create, start, postCreate and resume and makes the view visible; page is
        // assigned before runServices so a feed fetch started there sees it.
        controller = Robolectric.buildActivity(pageClass(), intent).setup();
        page = controller.get();
        host.runServices();
    }

    /** The track list as shown, after a layout pass. */
    List<String> rows() {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Exact specs make the list lay out its rows without a window; only rows within the 4000
        // px height become children, so a longer list would be cut short.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<String>();
        // Child order follows the screen from top to bottom.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    View row(int position) {
        // Lays the list out first; without it the holder may not exist yet, and the lookup below
        // would return null.
        rows();
        return ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    AudioItem item(int position) {
        // Reads the adapter's data directly, so it works for rows that are off screen.
        return ((PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The titles the page lists: its array's, with each podcast feed replaced by the served episode. */
    List<String> expectedTitles() {
        String[] titles = app.getResources().getStringArray(titlesArray());
        String[] types = app.getResources().getStringArray(typesArray());
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            // The two arrays must have the same length; a row of type "podcast" is replaced by the
            // feed's single episode, and every other row keeps its own title.
            expected.add(types[i].equals("podcast") ? "Episode 1" : titles[i]);
        }
        return expected;
    }

    void click(int viewId) {
        // performClick runs the listener at once; runServices then delivers whatever the click
        // started.
        page.findViewById(viewId).performClick();
        host.runServices();
    }

    void menu(int itemId) {
        // Goes through the activity's options-menu handling, as a tap on the item would.
        shadowOf(page).clickMenuItem(itemId);
        host.runServices();
    }

    MenuItem refreshItem() {
        // Null when the page's menu has no refresh item, which is how a non-expandable page shows.
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Long-presses the row and picks the item of the group, as the system does; false when absent. */
    boolean contextItem(int group, int position) {
        // A fresh builder each time; the row's context-menu listener fills it as a long press
        // would.
        ContextMenu menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The page gives each item the row's position as its id, so both the group and the
            // position must match.
            if (item.getGroupId() == group && item.getItemId() == position) {
                // Dispatched as FEATURE_CONTEXT_MENU so it takes the context-item path a real pick
                // takes.
                page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                host.runServices();
                return true;
            }
        }
        return false;
    }

    String text(int viewId) {
        return ((TextView) page.findViewById(viewId)).getText().toString();
    }

    boolean visible(int viewId) {
        return page.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The text of the ACTION_SEND the page started. */
    String sharedText() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the lookup the progress dialog started until the info dialog shows; returns its view. */
    View infoDialog() throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s; the lookup runs off the main thread, and each
        // idle delivers whatever it has posted back.
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text view tells the info dialog apart from the progress dialog shown
            // before it.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.getWindow().getDecorView();
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        throw new AssertionError("no track info dialog");
    }

    static String shown(View dialog, int textId) {
        TextView view = (TextView) dialog.findViewById(textId);
        // Null when the field is hidden, so a test can tell a field the page left out from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.runServices();
    }

    /** Answers the page's storage permission request as the system's permission screen does. */
    void answerStoragePermission(boolean granted) {
        // The permission request appears as a started activity-for-result carrying the requested
        // names.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
        if (granted) {
            // The grant is in place before the result arrives, in case the page checks the
            // permission again on receipt.
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        host.runServices();
    }

    void allowWriteSettings(boolean allowed) {
        // The write-settings grant is modelled as this app-op mode for the app's own uid and
        // package; MODE_ERRORED is the refusal.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracksAndUpReturnsHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The page's index in home_page_classes serves both as its row in the home list and as its
        // index in home_page_titles.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.home_page_classes)).indexOf(pageClass().getName());
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        // The intent the home page started is opened as it is, keeping whatever it carries.
        open(shadowOf(app).getNextStartedActivity());

        assertEquals(app.getResources().getStringArray(R.array.home_page_titles)[position], page.getSupportActionBar().getTitle());
        assertEquals(expectedTitles(), rows());
        // Nothing plays yet, so play shows and pause is hidden.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play) && !visible(R.id.pause));

        shadowOf(page).clickMenuItem(android.R.id.home);
        // Up starts the home page and finishes this one.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void expandsWithTheSpinnerSavesReloadsAndRefreshesWhereExpandable() {
        open(new Intent(app, pageClass()));
        if (!expandable()) {
            // built straight from its arrays, with no Refresh to offer
            assertEquals(expectedTitles(), rows());
            assertNotNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
            assertNull(refreshItem());
            assertTrue(requests.isEmpty());
            return;
        }
        // nothing saved yet: the feed is expanded while the refresh item spins, then saved
        assertEquals(1, requests.size());
        assertEquals(Boolean.TRUE, spinningWhileFetched);
        assertNull(refreshItem().getActionView());
        assertEquals(expectedTitles(), rows());
        // The expanded list is saved in the app's private files under the page's simple class
        // name.
        assertTrue(app.getFileStreamPath(pageClass().getSimpleName() + "_playlist.json").exists());

        // reopened within a day: the saved file, no fetch
        controller.pause().stop().destroy();
        open(new Intent(app, pageClass()));
        assertEquals(expectedTitles(), rows());
        // Still one request, because the reopened page read the saved file instead of the network.
        assertEquals(1, requests.size());

        // Cleared so that the refresh fetch, not the first one, must set it again.
        spinningWhileFetched = null;
        menu(R.id.refresh);
        assertEquals(2, requests.size());
        // Refresh fetches again even though a fresh saved file exists.
        assertEquals(Boolean.TRUE, spinningWhileFetched);
        assertNull(refreshItem().getActionView());
        assertEquals(expectedTitles(), rows());
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() {
        open(new Intent(app, pageClass()));
        row(0).performClick();
        host.runServices();
        AudioService service = host.audioService;
        assertTrue(service.isPlaying());
        assertEquals(item(0).uri, service.getCurrentItem().uri);
        assertEquals(item(0).title, text(R.id.track_title));
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        // 2100 ms passes 2 s and the formatter drops the rest, hence "0:02"; the total comes from
        // the host's 10 s media info.
        host.elapse(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));

        // paused: the elapsed time blinks until play resumes
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // Whichever blink state is showing now must flip after 500 ms and flip back after another
        // 500.
        boolean shown = visible(R.id.time_current);
        host.elapse(500);
        assertEquals(!shown, visible(R.id.time_current));
        host.elapse(500);
        assertEquals(shown, visible(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        host.elapse(500);
        // Once play resumes, the elapsed time stays shown.
        assertTrue(visible(R.id.time_current));

        click(R.id.next);
        assertEquals(item(1).uri, service.getCurrentItem().uri);
        assertEquals(item(1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(item(0).uri, service.getCurrentItem().uri);

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // fromUser true marks the change as the user's drag, the case in which the page seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(getMainLooper()).idle();
        // The service holds 5000 ms, and the text shows it as 5 s.
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptOnReopening() {
        open(new Intent(app, pageClass()));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles off, then current song, then all songs, then off again, one step per
        // click.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The menu sets the same modes; the service's modes are checked once a row is played.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        row(0).performClick();
        host.runServices();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        controller.pause().stop().destroy();
        open(new Intent(app, pageClass()));
        Menu options = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        // Called directly so the check marks reflect the kept modes without the menu being opened.
        page.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());
        // The mode is held by the one service instance that outlived the page.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRow() {
        open(new Intent(app, pageClass()));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // the fourth row plays, and the list is scrolled back to the top, where that row is out of view
        row(3).performClick();
        host.runServices();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Scrolling back and idling lets the list lay out at the page's own size, at which row 3
        // has no view holder.
        list.scrollToPosition(0);
        shadowOf(getMainLooper()).idle();
        assertNull(list.findViewHolderForAdapterPosition(3));
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        // The menu item scrolled the list to the playing row without showing a toast.
        assertNotNull(list.findViewHolderForAdapterPosition(3));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void stopFromTheMenu() {
        open(new Intent(app, pageClass()));
        row(1).performClick();
        host.runServices();
        // 1100 ms, so the elapsed time has moved past 0:00 before Stop resets it.
        host.elapse(1100);
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void appBarAndRowShareSendTheListeningToText() {
        open(new Intent(app, pageClass()));
        menu(R.id.share);
        // With nothing playing, the app's name is shared.
        assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());

        row(1).performClick();
        host.runServices();
        menu(R.id.share);
        assertEquals("Listening to " + item(1).title, sharedText());

        // Group 4 is share; for the live stream the text adds its uri after the title.
        assertTrue(contextItem(4, liveStreamRow()));
        AudioItem stream = item(liveStreamRow());
        assertEquals("Listening to " + stream.title + " " + stream.uri, sharedText());
        setShareFields(item(0));
        // The three fields set above are listed in brackets, in the page's order.
        assertTrue(contextItem(4, 0));
        assertEquals("Listening to " + item(0).title + " (A, B, C)", sharedText());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        open(new Intent(app, pageClass()));
        AudioItem asset = item(0);
        AssetFileDescriptor afd = app.getAssets().openFd(pageClass().getSimpleName() + "/" + asset.uri);
        // The same key the setUp transform gives the page's opened asset, so the metadata below is
        // found when the page reads that asset.
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, asset.title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // Group 6 is track info; it shows the progress dialog first, and that dialog's lookup then
        // shows the info dialog.
        assertTrue(contextItem(6, 0));
        View dialog = infoDialog();
        // the progress dialog came first (the host's removeDialog leaves it as it is)
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals(asset.title, shown(dialog, R.id.title_text));
        assertEquals("Band", shown(dialog, R.id.artist_text));
        assertEquals("Record", shown(dialog, R.id.album_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        // An asset has no stream status, so that field is hidden.
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(asset.description, shown(dialog, R.id.description_text));

        // an asset that can't be opened (the page's playlist, which the service holds, names
        // another folder): the dialog with the track's own title and description
        ShadowDialog.getLatestDialog().dismiss();
        // Dialog id 2 is the info dialog; removing it makes the next showing build it anew.
        page.removeDialog(2);
        // The asset path is built from this folder, so the open fails and the page falls back to
        // the item's own fields.
        host.audioService.getPlaylist().folder = "missing";
        assertTrue(contextItem(6, 0));
        dialog = infoDialog();
        assertEquals(asset.title, shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals(asset.description, shown(dialog, R.id.description_text));

        // the progress dialog shown with no lookup pending (as a restore may show it)
        page.showDialog(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusUnlessTheStatusPageFailed() throws Exception {
        open(new Intent(app, pageClass()));
        int row = liveStreamRow();
        AudioItem stream = item(row);
        assertTrue(contextItem(6, row));
        View dialog = infoDialog();
        String line = System.getProperty("line.separator");
        // The status page's song follows the title after a blank line.
        assertEquals(stream.title + line + line + "Artist - Song", shown(dialog, R.id.title_text));
        // The numbers come from the STATUS fields 5, 9, 100, 4 and 128.
        assertEquals("Stream is online" + line + "Listeners: 5 (4 unique)" + line + "Peak listeners: 9" + line
                + "Max listeners: 100" + line + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals(stream.description, shown(dialog, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The host runs onPrepareDialog only when it creates a dialog (Android does on every
        // showDialog), so the info dialog is made anew for the next lookup.
        page.removeDialog(2);

        // no status page there: the dialog without the block, and no second fetch for that uri
        statusPage = "<html><body>Not a status page</body></html>";
        // Two lookups of the same uri while the status page is not a valid one.
        for (int i = 0; i < 2; i++) {
            // Reset so that getLatestDialog and the polling in infoDialog see only this round's
            // dialogs.
            ShadowDialog.reset();
            assertTrue(contextItem(6, row));
            dialog = infoDialog();
            assertEquals(stream.title, shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();
            page.removeDialog(2);
        }
        // One fetch for the first lookup and one for the first failing lookup; the second failing
        // lookup fetches nothing.
        assertEquals(2, Collections.frequency(requests, "/7.html"));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionFlow() {
        // The app starts without the write-settings grant, so setting any sound asks for it first.
        allowWriteSettings(false);
        open(new Intent(app, pageClass()));
        ShadowActivity shadowPage = shadowOf(page);

        // the settings screen, left without the grant: nothing is set
        assertTrue(contextItem(2, 0));
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowPage.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowPage.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // After a canceled settings screen, nothing further is started.
        assertNull(shadowPage.getNextStartedActivityForResult());

        // granted there, then the storage permission (after its rationale) refused: nothing is set
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(contextItem(1, 0));
        answer(AlertDialog.BUTTON_POSITIVE);
        allowWriteSettings(true);
        // The grant is set before the settings screen returns, as when the user allowed it there.
        shadowPage.receiveResult(shadowPage.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The positive button on the rationale dialog sends the storage permission request.
        answer(AlertDialog.BUTTON_POSITIVE);
        answerStoragePermission(false);
        // A refused storage permission leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // asked again and granted: each kind is set
        assertTrue(contextItem(1, 0));
        // The rationale flag is still on, so the explanation dialog is answered again.
        answer(AlertDialog.BUTTON_POSITIVE);
        answerStoragePermission(true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        // With both grants held, these set their sounds without any dialog.
        assertTrue(contextItem(2, 1));
        assertTrue(contextItem(3, 1));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Alarm sound set", ShadowToast.getTextOfLatestToast());

        assertTrue(contextItem(3, liveStreamRow()));
        // The live stream is refused as an alarm sound; only the toast is checked.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchWithAutoPlayTrackPlaysIt() {
        // "AutoPlayTrack" names the adapter position to play once the page is up.
        open(new Intent(app, pageClass()).putExtra("AutoPlayTrack", 1));
        assertTrue(host.audioService.isPlaying());
        assertEquals(item(1).uri, host.audioService.getCurrentItem().uri);
        assertEquals(item(1).title, text(R.id.track_title));

        // paused, then rotated: the launch's track is not played again
        click(R.id.pause);
        // recreate carries the saved state over, and the launch's extra is not acted on a second
        // time.
        controller.recreate();
        page = controller.get();
        host.runServices();
        // The service was paused and stays paused.
        assertTrue(host.audioService.isPaused());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheStatusLine() throws Exception {
        open(new Intent(app, pageClass()));
        row(1).performClick();
        host.runServices();
        click(R.id.pause);
        // Info is asked for row 0 while row 1 is paused, so the dialog's track differs from the
        // current one.
        assertTrue(contextItem(6, 0));
        infoDialog();

        controller.recreate();
        page = controller.get();
        host.runServices();
        assertEquals(item(1).title, text(R.id.track_title));
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // Title, paused controls and total duration all come back after recreation.
        assertEquals("0:10", text(R.id.time_total));
        // Android shows the managed dialog again through onCreateDialog and onPrepareDialog; the
        // host keeps no managed dialogs across recreate, so that step is taken here.
        ShadowDialog.reset();
        page.showDialog(2);
        View dialog = infoDialog();
        assertEquals(item(0).title, shown(dialog, R.id.title_text));
        assertEquals(item(0).description, shown(dialog, R.id.description_text));

        // rotated while an asset's lookup ran: the progress dialog comes back before an
        // expandable page's manager has loaded the playlist again
        AudioItem asset = item(0);
        Bundle state = new Bundle();
        // The page's own saved state, with the item of a running lookup added under
        // "GettingTrackInfo", as if a lookup was under way when it was saved.
        controller.saveInstanceState(state);
        state.putParcelable("GettingTrackInfo", asset);
        controller.pause().stop().destroy();
        // Built step by step instead of with setup, and runServices is not called, so the dialog
        // is shown before the manager can load the playlist again.
        controller = Robolectric.buildActivity(pageClass(), new Intent(app, pageClass())).create(state).start()
                .restoreInstanceState(state).postCreate(state).resume();
        page = controller.get();
        ShadowDialog.reset();
        // The progress dialog restarts the lookup for the saved item and then shows its info.
        page.showDialog(3);
        assertEquals(asset.title, shown(infoDialog(), R.id.title_text));
    }
}
