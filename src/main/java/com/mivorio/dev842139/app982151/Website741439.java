/*
 * Shows a WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, the saved WebView state, or a URL taken from a string resource. Link clicks go through
 * PageClient.handleUrl, which decides for each scheme whether to hand the link to another app
 * through an intent or let the WebView load it. It records each outcome in lastUrl so that a later
 * about:blank load can replay it. The activity fields currentUrl, loading, resumed and refreshItem
 * are shared with both inner clients: page start and finish toggle the menu spinner, and a load
 * error on the current URL blanks the page and offers a retry dialog. ChromeClient answers
 * geolocation prompts, holding the callback and origin until onRequestPermissionsResult with
 * request code 1 resolves them.
 */
package com.mivorio.dev842139.app982151;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website741439 extends MivorioActivity {

    /**
     * Last URL other than about:blank passed to onPageStarted; the refresh item loads it again,
     * and handleLoadError reacts only to errors on this URL.
     */
    private String currentUrl;
    /**
     * -1 marks the resource as unresolved; onCreate fills it from AppInfo at most once per
     * instance.
     */
    int appNameRes = -1;
    WebView webView;
    private int unusedIndex = -1;
    /**
     * When false, sms and smsto links go through launchIntent, and unmatched schemes fall through
     * to the WebView. When true, sms links skip that branch and every scheme not matched earlier
     * is normalized and opened outside the WebView, except URIs that UriUtils.isHttpUri accepts.
     */
    private boolean externalSchemeHandling = false;
    /**
     * True between onResume and onPause; handleLoadError shows no dialog while it is false.
     */
    private boolean resumed;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu created during a load still shows the spinner.
     */
    private boolean loading = false;
    MenuItem refreshItem;
    /**
     * Read in onCreate to turn on WebView geolocation, and in ChromeClient to decide whether any
     * prompt can be granted; while it is false every origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
     * together; the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, held while the runtime permission request or the rationale
     * dialog is open; onRequestPermissionsResult invokes it and resets it and locationOrigin to
     * null.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * Both location permissions are requested together, always under request code 1.
     */
    private static String[] locationPermissions = new String[] { 
		Manifest.permission.ACCESS_FINE_LOCATION, 
		Manifest.permission.ACCESS_COARSE_LOCATION 
	};
    private static NavigationHelper parentHelper = new NavigationHelper();


    /**
     * Returns false when any segment of the URL-decoded id, with backslashes turned into slashes,
     * equals "..". Example: "%2E%2E/x" decodes to "../x", whose first segment is "..", so the
     * result is false; "/page.html" splits into an empty segment and "page.html", so the result is
     * true.
     */
    private static boolean isWithinAssetFolder(String pageId) {
        String decoded = Uri.decode(pageId).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection and does nothing while
     * webView is null, for example after onRenderProcessGone. A missing method and any exception
     * thrown by the call are swallowed, so the lifecycle callbacks that use it do not fail here.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * Replaces the refresh item's view with the progress layout; onPageFinished restores it by
     * setting a null action view. Does nothing until the options menu has been created.
     */
    protected final void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website741439_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A value of -1 means not yet resolved. Only then is the app-name resource read from AppInfo.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        setToolbarTitle(R.string.Website741439_activity_title);

        // The sync manager instance must exist before onResume and onPause call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        // Prepare the WebView instance
        webView = ((WebView)findViewById(R.id.webView1));
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the package's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, compatibility mode lets secure pages load some insecure content, and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that views the URL with the reported MIME type; if no
        // such app exists, ActivityLauncher.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException activityNotFound) {
                    ActivityLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Priority runs from the NAVIGATION_PAGE extra to the saved state and then to the default
        // URL resource. The id is appended directly after the asset prefix, so "/index.html"
        // yields ".../Website741439/index.html". A null extra, an empty extra or an id with a ".."
        // segment falls through to the next branch.
        String navigatePageId = "";
        Intent intent = getIntent();
        if (intent!=null) {
            navigatePageId = intent.getStringExtra("com.mivorio.dev842139.app982151.NAVIGATION_PAGE");
        }
        if (navigatePageId!=null && !navigatePageId.equals("") && isWithinAssetFolder(navigatePageId)) {
            final String pagePath = "file:///android_asset/Website741439" + navigatePageId;
            webView.loadUrl(pagePath);
        }
        else if (savedInstanceState!=null) {
            // Reached only without a usable page id, so a page id in the intent wins over restored
            // history even after recreation.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website741439_webview_content));
        }
        // The banner is loaded here and again from onDelayedAdLoad into the same layout.
        final LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.BANNER, true);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that page callbacks can toggle the spinner. If a page started loading before the
        // menu existed, startRefreshSpinner had nothing to act on then, so it runs again now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshSpinner();
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.BANNER, true);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * Support hardware back key to navigate back in the browser
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when there is none, or the WebView has
        // been destroyed, does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Loads currentUrl instead of calling reload, so that after an error has replaced
                // the page with about:blank the failed page is requested again; reload is used
                // only before any page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through reflection, then cookie sync stops and resumed is cleared,
        // which suppresses error dialogs.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 with a pending callback and origin; anything else goes to
        // the superclass. Location is allowed only when grantResults is non-empty and every entry
        // is granted; an empty array, which arrives when the request is interrupted, counts as a
        // denial.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            // Passing false as the retain flag means WebView does not remember the decision, so
            // the page's next request prompts again.
            locationCallback.invoke(locationOrigin, allow, false);
            locationCallback = null;
            locationOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView through reflection and restarts the cookie sync stopped in onPause.
        invokeWebViewMethod("onResume");
        // Sync cookies
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saved WebView history is what onCreate restores when the intent carries no usable
            // page id.
            webView.saveState(outState);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    /**
     * Grants web storage quota and answers geolocation prompts for the page, using the activity's
     * geolocation flag and runtime permissions.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        @SuppressWarnings("deprecation")
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                            final WebStorage.QuotaUpdater quotaUpdater) {
            // Each request is granted twice the estimated size: an estimate of 5 MB yields a 10 MB
            // quota, whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the flag off the page is denied at once; with both permissions already granted
            // it is allowed at once. Otherwise the answer is deferred to a permission request,
            // preceded by a rationale dialog when needed.
            if (geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website741439.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Website741439.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // Stored so that onRequestPermissionsResult, or the dialog listeners, can
                    // answer the page later.
                    locationCallback = callback;
                    locationOrigin = origin;

                    // The rationale dialog is shown if the system asks for an explanation of
                    // either permission; otherwise permissions are requested directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website741439.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website741439.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website741439.this, locationPermissions, 1);
                    }
                    else {
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Cancel denies the page at once. OK starts the permission
                                // request, whose result arrives in onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website741439.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with Back,
                                // also denies the page.
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website741439.this);
                        builder.setMessage(rationale).setPositiveButton(android.R.string.ok, rationaleListener).setNegativeButton(android.R.string.cancel, rationaleListener).setOnCancelListener(cancelListener);
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                }
                else {
                    callback.invoke(origin, true, false);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }
    /**
     * Intercepts navigation, tracks the current and last URLs, drives the refresh spinner and
     * turns load errors into a blank page with a retry dialog.
     */
    final class PageClient extends WebViewClient {

        /**
         * Most recent URL that was handled, handed to another app or let through; the about:blank
         * branch of handleUrl replays it.
         */
        String lastUrl = "";

        private void handleLoadError(final WebView view, String url) {
            // Reacts only when the failing URL equals currentUrl, so errors for resources with
            // other URLs are ignored. The page is blanked even when the dialog is skipped because
            // the activity is paused or finishing. Retry loads currentUrl, which onPageStarted
            // leaves unchanged for about:blank.
            if (currentUrl!=null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (!resumed || isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(Website741439.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl!=null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        /**
         * Records the URI first, then starts the intent built by ActivityLauncher.createIntent.
         * Any exception, including no matching app, shows a toast and returns false; handleUrl
         * ignores the result and still treats the link as consumed.
         */
        private boolean launchIntent(final Uri intentUri, final String scheme) {
            lastUrl = intentUri.toString();
            try {
                Intent intent = ActivityLauncher.createIntent(intentUri, scheme);
                startActivity(intent);
                return true;
            }
            catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Works like launchIntent but with a plain action intent; an errorMessageId of 0
         * suppresses the toast.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorMessageId!=0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the link was consumed here (handed off, replayed or refused) and false
         * when the WebView should load it. Branches run in order: app URIs, fixed schemes, the
         * external-handling fallback, the WebView's own asset page, about:blank, and finally
         * ordinary loading.
         */
        private boolean handleUrl(final WebView view, final Uri url) {
            final String scheme = url.getScheme();
            final String urlAsString = url.toString();
            // A launch failure only shows a toast with the display URL; the WebView never loads an
            // app URI.
            if (UriUtils.isAppUri(url)) {
                if (!ActivityLauncher.tryLaunch(Website741439.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)),
                        Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The tel URI is converted by UriUtils.toTelUri before IntentUtils.forScheme and
                // sent with ACTION_DIAL, which opens the dialer rather than calling.
                Uri telUri = IntentUtils.forScheme(UriUtils.toTelUri(url), 5432);
                startIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentUtils.forScheme(url, 5432);
                launchIntent(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri emailUri = IntentUtils.forScheme(url, 5418);
                startIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                Uri geoUri = IntentUtils.forScheme(url, 5418);
                startIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                Uri marketUri = IntentUtils.forScheme(url, 5432);
                startIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentUtils.forScheme(url, 5383);
                startIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalSchemeHandling) {
                String normalizedUrlAsString = null;
                Uri normalizedUrl = null;
                try {
                    // Even in external mode, URIs accepted by UriUtils.isHttpUri stay in the
                    // WebView.
                    if (UriUtils.isHttpUri(url)) {
                        lastUrl = urlAsString;
                        return false;
                    }
                    // Other schemes are normalized and opened by another app; a missing handler
                    // only produces a toast, and the link still counts as consumed.
                    normalizedUrl = IntentUtils.normalize(url);
                    normalizedUrlAsString = normalizedUrl.toString();
                    try {
                        ActivityLauncher.openUrl(view.getContext(), normalizedUrlAsString);
                    }
                    catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = normalizedUrlAsString;
                    return true;
                }
                catch (Exception e) {
                    // Any exception from normalizing or opening still consumes the link. The toast
                    // uses the most specific form available: the display name for http URIs, the
                    // normalized URI if normalization succeeded, otherwise the raw URI.
                    if (UriUtils.isHttpUri(url)) {
                        String httpUrlDisplayName = UriUtils.toDisplayName(UriUtils.getDisplayUrl(url));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, httpUrlDisplayName), Toast.LENGTH_SHORT).show();
                        lastUrl = urlAsString;
                        return true;
                    }
                    else if (normalizedUrl!=null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(normalizedUrl)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = normalizedUrlAsString;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlAsString;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlAsString)){
                // Leave the WebView's own asset page to the WebView
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlAsString)) {
                // A blank page after an external-scheme link: hand that link on again,
                // otherwise reload the last URL.
                Uri lastLoadedUri = Uri.parse(lastUrl);
                // Example: if lastUrl is "geo:0,0", its scheme is in the list, so handleUrl sends
                // it to a map app again; a URL with any other scheme is loaded into the WebView
                // instead.
                boolean lastUrlWasExternalScheme = false;
                if (lastLoadedUri!=null) {
                    final String lastScheme = lastLoadedUri.getScheme();
                    lastUrlWasExternalScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (lastUrlWasExternalScheme) {
                    handleUrl(view, lastLoadedUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary URLs are recorded and left to the WebView.
            lastUrl = urlAsString;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears loading, restores the refresh icon and flushes cookies after each finished
            // page.
            loading = false;

            if (refreshItem!=null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank error page means Back leaves the activity instead
            // of returning to the failed page or to earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps pointing at the page that failed,
            // and retry and refresh reload that page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshSpinner();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; both variants pass the failing URL as a string to
            // handleLoadError.
            this.handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Newer variant: the request's URI is turned into a string so it can be compared with
            // currentUrl.
            this.handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Drops the crashed WebView; afterwards the back key, refresh, lifecycle calls and
            // state saving skip it through their null checks.
            if (webView!=null) {
                webView.destroy();
                webView = null;
            }

            // Returning true indicates the application handled the crash to prevent the app from
            // crashing.  Returning false, or not overriding this method, will crash the app.
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns whatever the base class gives, so every request is fetched by the WebView as
            // usual.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);

            return response;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based variant from Android N shares the same handling as the string
            // variant.
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and that value is stored in
            // lastUrl.
            if (url!=null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
