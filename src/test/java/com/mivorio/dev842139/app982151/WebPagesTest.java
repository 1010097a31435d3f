/*
 * Robolectric tests for HomeActivity and the two web pages, Facebook68667 and Website741439, which
 * it opens. Pages are built through open, which runs setup and then idles the main looper so
 * posted work finishes. Tests call the page's WebViewClient and DownloadListener methods directly
 * through the ShadowWebView. They then check the last loaded URL, the intents queued on
 * ShadowApplication, toasts and dialogs. With checkActivities(true), startActivity throws when
 * nothing resolves an intent; installApp registers fake components so chosen intents do resolve,
 * and the "no app" cases are the ones left unregistered.
 */
package com.mivorio.dev842139.app982151;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Extra key carrying a page path within the page's asset folder, such as "/index.html".
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app982151.NAVIGATION_PAGE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /** Taps the page's title on the home page and returns the intent the home page started. */
    private Intent tapOnHome(int titleRes) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list position is found by matching the title text in R.array.home_page_titles, so
        // the tests follow whatever order that array has.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.home_page_titles)).indexOf(app.getString(titleRes));
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        // Takes the intent off the queue of started activities, so a later call returns the next
        // one or null.
        return shadowApp.getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> page, Intent intent) {
        T activity = Robolectric.buildActivity(page, intent).setup().get();
        // Lets work the page posted during setup, such as its first load, run before the test
        // inspects it.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static ShadowWebView webViewOf(Activity page) {
        // Both pages use the same WebView id.
        return shadowOf((WebView) page.findViewById(R.id.webView1));
    }

    /** Lets an app component answer intents of this action and scheme (and MIME type, if given). */
    private void installApp(String name, String action, String scheme, String mimeType) throws Exception {
        // Fake packages under org.example, kept apart from the app's own package.
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity are matched as if they carry CATEGORY_DEFAULT,
        // so a filter without it would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // A filter with a type matches only intents of that type, and a filter without one matches
        // only typeless intents. The download test relies on this to tell the player from the
        // browser.
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        // Both steps are needed: the component must exist before a filter is attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void eachPageOpensFromHomeWithItsTitleAndStartUrlAndUpReturnsHome() {
        Facebook68667 facebook = open(Facebook68667.class, tapOnHome(R.string.Facebook68667_activity_title));
        assertEquals("Facebook", facebook.getSupportActionBar().getTitle());
        assertEquals("https://www.facebook.com/mivorio", webViewOf(facebook).getLastLoadedUrl());

        Website741439 website = open(Website741439.class, tapOnHome(R.string.Website741439_activity_title));
        assertEquals("Website", website.getSupportActionBar().getTitle());
        assertEquals("https://www.mivorio.com/", webViewOf(website).getLastLoadedUrl());

        // Selecting the home (up) item must both start HomeActivity and finish the page.
        shadowOf(website).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(website.isFinishing());
    }

    @Test
    public void navigationPageLoadsTheAssetPageAndWebsiteRejectsADotDotSegment() throws Exception {
        Facebook68667 facebook = open(Facebook68667.class, new Intent(app, Facebook68667.class).putExtra(NAVIGATION_PAGE, "/index.html"));
        // The asset URL is built from the page's class name as folder plus the extra's path.
        assertEquals("file:///android_asset/Facebook68667/index.html", webViewOf(facebook).getLastLoadedUrl());
        // AssetManager.open throws IOException for a missing asset, so these lines fail the test
        // unless both index pages exist.
        facebook.getAssets().open("Facebook68667/index.html").close();
        facebook.getAssets().open("Website741439/index.html").close();

        // "%2E%2E" is a percent-encoded "..". The page ignores this path and loads its start URL
        // instead.
        Website741439 website = open(Website741439.class, new Intent(app, Website741439.class).putExtra(NAVIGATION_PAGE, "/%2E%2E/secret.html"));
        assertEquals("https://www.mivorio.com/", webViewOf(website).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPageWithTheSpinnerWhileLoading() {
        Facebook68667 page = open(Facebook68667.class, new Intent(app, Facebook68667.class));
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // The refresh item shows an action view (the spinner) from page start until page finish.
        client.onPageStarted(webView, "https://www.facebook.com/mivorio/photos", null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, "https://www.facebook.com/mivorio/photos");
        assertNull(refresh.getActionView());

        assertTrue(page.onOptionsItemSelected(refresh));
        // The test never loaded this URL through the WebView. The page therefore loads the URL it
        // saw in the callbacks, not just whatever the WebView last loaded.
        assertEquals("https://www.facebook.com/mivorio/photos", webViewOf(page).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryThenLeavesEvenAfterTheRendererIsGone() {
        for (Class<? extends Activity> pageClass : Arrays.asList(Website741439.class, Facebook68667.class)) {
            Activity page = open(pageClass, new Intent(app, pageClass));
            WebView webView = (WebView) page.findViewById(R.id.webView1);
            ShadowWebView shadowWebView = shadowOf(webView);
            // Two entries, so the current page is the about page with one step of history behind
            // it.
            shadowWebView.pushEntryToHistory("https://www.mivorio.com/");
            shadowWebView.pushEntryToHistory("https://www.mivorio.com/about");

            pressBack(page);
            assertEquals("https://www.mivorio.com/", webView.getUrl());
            assertFalse(page.isFinishing());

            // History is restored so the WebView could go back again, and the next back must still
            // leave.
            shadowWebView.pushEntryToHistory("https://www.mivorio.com/about");
            // A null detail is passed, and the page must tolerate it.
            shadowWebView.getWebViewClient().onRenderProcessGone(webView, null);
            pressBack(page);
            assertTrue(page.isFinishing());
        }
    }

    private static void pressBack(Activity page) {
        // Both down and up are dispatched, so the test passes whichever of the two the page
        // handles back on.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void eachLinkKindReachesItsAppAndAppLinksOpenTheInAppPage() throws Exception {
        Facebook68667 page = open(Facebook68667.class, new Intent(app, Facebook68667.class));
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowApp.checkActivities(true);
        // Each row is a link, the intent action it must produce, and the name of a fake app
        // installed for it.
        String[][] links = {
                {"tel:5551234", Intent.ACTION_DIAL, "dialer"},
                {"sms:5551234", Intent.ACTION_SENDTO, "messages"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mail"},
                {"geo:0,0?q=Berlin", Intent.ACTION_VIEW, "maps"},
                {"market://details?id=org.example", Intent.ACTION_VIEW, "store"},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "youtube"},
        };
        for (String[] link : links) {
            installApp(link[2], link[1], link[0].substring(0, link[0].indexOf(':')), null);
            // Returning true means the page handled the link and the WebView does not load it.
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowApp.getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }

        // The text after the colon up to the first slash names the in-app page, and the rest
        // becomes the NAVIGATION_PAGE path.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Website741439/index.html"));
        Intent inApp = shadowApp.getNextStartedActivity();
        assertEquals(Website741439.class.getName(), inApp.getComponent().getClassName());
        assertEquals("/index.html", inApp.getStringExtra(NAVIGATION_PAGE));

        // An ordinary web link returns false, so the WebView loads it itself and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/page"));
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void eachLinkKindShowsItsToastWhenNoAppAnswers() {
        Website741439 page = open(Website741439.class, new Intent(app, Website741439.class));
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // No fake apps are installed in this test, so every start throws and the page must show a
        // toast.
        shadowApp.checkActivities(true);
        Object[][] links = {
                {"tel:5551234", R.string.dialer_not_available},
                {"smsto:5551234", R.string.no_app_found_to_open_url},
                {"mailto:info@example.com", R.string.no_email_clients_configured},
                {"geo:0,0?q=Berlin", R.string.no_app_found_to_open_map_location},
                {"market://details?id=org.example", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:abc123", R.string.no_app_found_to_open_url},
        };
        for (Object[] link : links) {
            // Cleared each round so the latest toast belongs to this link.
            ShadowToast.reset();
            assertTrue(client.shouldOverrideUrlLoading(webView, (String) link[0]));
            assertEquals((String) link[0], app.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
        // An unknown in-app page name gives a toast built from the raw URL instead of a resource
        // string.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchPage"));
        assertEquals("Failed to open mivorio://NoSuchPage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void aFailingMainPageShowsTheNoConnectionDialogWhoseRetryReloads() {
        Website741439 page = open(Website741439.class, new Intent(app, Website741439.class));
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String startUrl = "https://www.mivorio.com/";
        // The error below is for the same URL that just started loading, which is what makes it a
        // main-page failure.
        client.onPageStarted(webView, startUrl, null);

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", startUrl);
        // The failed page is replaced by a blank page behind the dialog.
        assertEquals("about:blank", webViewOf(page).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the retry's posted work run before the reload is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(startUrl, webViewOf(page).getLastLoadedUrl());
    }

    @Test
    public void aDownloadGoesToAnAppForItsTypeElseOpensExternally() throws Exception {
        Facebook68667 page = open(Facebook68667.class, new Intent(app, Facebook68667.class));
        shadowApp.checkActivities(true);
        installApp("player", Intent.ACTION_VIEW, "https", "audio/mpeg");
        // The player accepts only audio/mpeg, while the browser takes typeless https intents.
        installApp("browser", Intent.ACTION_VIEW, "https", null);

        webViewOf(page).getDownloadListener().onDownloadStart("https://www.example.com/a.mp3", "agent", null, "audio/mpeg", 1000);
        Intent started = shadowApp.getNextStartedActivity();
        // A MIME type an installed app answers is kept on the intent, so it reaches the player.
        assertEquals("audio/mpeg", started.getType());
        assertEquals("https://www.example.com/a.mp3", started.getDataString());

        webViewOf(page).getDownloadListener().onDownloadStart("https://www.example.com/a.xyz", "agent", null, "application/x-xyz", 1000);
        started = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // No app takes application/x-xyz, so the page retries with a plain typeless view intent,
        // which the browser answers.
        assertNull(started.getType());
        assertEquals("https://www.example.com/a.xyz", started.getDataString());
    }
}
