/*
 * An activity that shows one web page in a WebView. The page is either a remote start URL from a
 * string resource or a bundled asset named by an intent extra. onCreate sets up the view and
 * installs two inner clients. The chrome client handles geolocation prompts and storage quota. The
 * view client sends links to other apps by scheme, remembers the last URL and offers a retry
 * dialog when the main page fails. The clients share activity fields (currentUrl, loading,
 * resumed, refreshItem and the pending geolocation callback and origin). A location prompt waits
 * in those fields until onRequestPermissionsResult answers it for request code 1.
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
import android.support.v4.content.ContextCompat;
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

public class Facebook68667 extends MivorioActivity {
		
	/**
	 * Both permissions are requested together with request code 1, and onRequestPermissionsResult
	 * allows the origin only if every returned entry is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	//activity state
	private boolean resumed;
	/**
	 * The URL of the last load that started, other than about:blank. The refresh item and the
	 * error dialog's Retry reload it, and showErrorDialog compares failures against it.
	 */
	private String currentUrl;
	MenuItem refreshItem;
	WebView webView;
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
	
	/**
	 * -1 means not yet looked up, and onCreate then fills it from AppInfo.
	 */
	int appNameRes = -1;

	private int mode = -1;
		
	/**
	 * When false, sms and smsto links go through launchIntentForUri and handleUrl's generic intent
	 * branch is skipped. When true, sms falls through to that branch, which opens non-http schemes
	 * not matched earlier in another app.
	 */
	private boolean intentSchemesEnabled = false;
	
	/**
	 * True between onPageStarted and onPageFinished, so a menu inflated mid-load can still show
	 * the progress view.
	 */
	private boolean loading = false;
		
	/**
	 * Read in onCreate to turn on WebView geolocation, and by the chrome client to choose between
	 * asking for permission and denying the origin at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
		
	/**
	 * Holds the WebView's geolocation answer while a permission request or rationale dialog is
	 * open. Together with pendingGeoOrigin it is answered and cleared in
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//getting the app-name resource
		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);

		setToolbarTitle(R.string.Facebook68667_activity_title);
		
		//creating cookie manager
		CookieSyncManager.createInstance(this);
		
		//init webview
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeolocationChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());

		//webview settings
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package "a.b" gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Android 5 and later, deal with mixed content
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Lets content from other domains set and read cookies in this view.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		// setPluginState is only called above API level 7.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//set flag for zoom control
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		// With zoom on, the page is laid out at its own viewport width and starts zoomed out to
		// fit the screen.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		//process downloads in a webview
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long length) {
				// The WebView does not save downloads itself. A VIEW intent with the URL and MIME
				// type is offered to other apps, and if none accepts it the URL goes to
				// ActivityLauncher.openUrl.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ActivityLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		//if loading a tab inside this page
		String assetName = "";
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			assetName = startingIntent.getStringExtra("com.mivorio.dev842139.app982151.NAVIGATION_PAGE"); 
		}
		// A missing or empty extra means the remote start page. A saved bundle takes priority over
		// reloading, so the back history survives recreation.
		if (assetName == null || assetName.equals(""))
		{
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else { 
				webView.loadUrl(getString(R.string.Facebook68667_webview_content));
			}
		} 
		else 
		{
			String assetPath = "file:///android_asset/" + "Facebook68667" + assetName;
			webView.loadUrl(assetPath);
		}

		//load initial ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
		
	}
	
	/**
	 * Helper method to invoke a method on the web view
	 * 
	 * @param name to use
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name and calls it. Any
				// reflective failure is swallowed, so a missing method just does nothing.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	protected final void startRefreshAnimation() {
		// Does nothing until onCreateOptionsMenu has stored the item. onPageFinished clears the
		// action view again.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	class GeolocationChromeClient extends WebChromeClient {
		
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both permissions must already be granted to allow at once. The third argument,
				// false, tells the WebView not to remember the decision.
				if (ContextCompat.checkSelfPermission(Facebook68667.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Facebook68667.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The answer arrives later, in onRequestPermissionsResult or the dialog
					// listeners, so the callback and origin are stored first.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system asks for a rationale, a dialog comes first. OK starts the
					// request, while Cancel or dismissing the dialog denies the pending origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68667.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Facebook68667.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Facebook68667.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						(new android.support.v7.app.AlertDialog.Builder(Facebook68667.this)).
								setMessage(msg).
								setPositiveButton(android.R.string.ok, listener).
								setNegativeButton(android.R.string.cancel, listener).
								setOnCancelListener(cancelListener).
								create().
								show();
					} else {
						ActivityCompat.requestPermissions(Facebook68667.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				// With the flag off, every prompt is denied without asking the user.
				callback.invoke(origin, false, false);
			}
		}
		
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate, so an estimatedSize of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a pending callback is handled here, and any other result goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = false;
			// An empty grantResults, as from a cancelled request, leaves allowed false.
			if (grantResults.length > 0) {
				allowed = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			
			// Cleared so that a later result cannot answer the same callback again.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		//load initial ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	//overriding webviewclient to capture loading errors
	class AppWebViewClient extends WebViewClient {
		
		/**
		 * The last URL handleUrl dealt with. When about:blank is requested, this URL is replayed.
		 */
		String lastUrl = "";
		
		private boolean launchIntentForUri(Uri uri, String scheme) {
			// Set before the launch, so the about:blank replay can find it even if no app opens
			// it.
			lastUrl = uri.toString();
			try {
				Intent intent = ActivityLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		private boolean launchIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Passing 0 suppresses the toast.
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		private void showErrorDialog(final WebView view, String failingUrl) {
			// Only a failure of the page now shown counts, so errors for sub-resources with other
			// URLs are ignored. The view is blanked, and a dialog appears only while the activity
			// is resumed and not finishing.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder errorDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Facebook68667.this);
					errorDialogBuilder.setTitle("No Internet connection");
					errorDialogBuilder.setMessage("Please check your connection and try again.");
					errorDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (currentUrl != null) {
								// currentUrl still holds the failed page, because onPageStarted
								// ignores the about:blank load.
								view.loadUrl(currentUrl);
							}
						}
					});
					errorDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					errorDialogBuilder.create().show();
				}
			}
		}
		
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			showErrorDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			// Reduces the newer callback to its URL, so the same currentUrl check applies.
			showErrorDialog(view, request.getUrl().toString());
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself and false when it should.
		 * Checks run in order: app URIs, then fixed schemes, then the intent-scheme branch, then
		 * the asset and blank special cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();

			String urlString = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!ActivityLauncher.tryLaunch(Facebook68667.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Opens the dialer with the number rather than placing a call.
				launchIntent(Intent.ACTION_DIAL, IntentUtils.forScheme(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!intentSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentUtils.forScheme(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUtils.forScheme(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUtils.forScheme(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUtils.forScheme(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUtils.forScheme(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (intentSchemesEnabled) {
				String intentUrl = null;
				Uri intentUri = null;
				try {
					// Even with intent schemes on, http URIs still load inside the view.
					if (UriUtils.isHttpUri(uri)) {
						lastUrl = urlString;
						return false;
					} else {
						intentUri = IntentUtils.normalize(uri);
						intentUrl = intentUri.toString();
	
						try {
							ActivityLauncher.openUrl(view.getContext(), intentUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
	
						lastUrl = intentUrl;
						return true;
					}
				} catch (Exception e) {
					if (UriUtils.isHttpUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayName(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean intercepted = false;
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					intercepted = "mivorio".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme);
				}
				if (intercepted) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Every other URL loads inside the view and becomes lastUrl.
				lastUrl = urlString;
				return false;
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty or null URL is swallowed rather than loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)		
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping the blank page keeps currentUrl on the real page for Retry and refresh.
			if (!url.equals("about:blank")){
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			//update items after load is finished
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			//flush cookies
			CookieSyncManager.getInstance().sync();
			
			//maintain history by removing blank pages
			if (url.equals("about:blank")) {
				// Clears the whole back history once the blank page finishes, so Back does not
				// return to the blank page.
				view.clearHistory();
			}
			
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			
			// Destroys and drops the view, and returning true keeps the app process alive.
			// onKeyDown, refresh, onSaveInstanceState and invokeWebViewMethod check webView for
			// null afterwards.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse resp = super.shouldInterceptRequest(view, url);
			return resp;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
	}
	
	
	
	//webview navigation
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first and reaches the activity only when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override 
	public void onBackPressed() {
		super.onBackPressed();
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
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so the page callbacks can switch its progress view on and off.
        refreshItem = menu.findItem(R.id.refresh);
        
        if (loading) {
        	startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.refresh:
			if (webView != null) {
				// Loads currentUrl, which after an error is the failed page rather than
				// about:blank. reload() is used only when no page has started yet.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onPause() {
		// After the superclass pauses, the WebView is paused through reflection and cookie syncing
		// stops. resumed is cleared so load errors show no dialog while the activity is hidden.
		super.onPause();
		
		//flush cookies and pause webview
		invokeWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();

		//maintain activity state
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//start cookie services and resume webview
		invokeWebViewMethod("onResume");
		// Mirrors onPause, and setting resumed allows error dialogs again.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the back and forward list into the bundle that onCreate restores when no asset
			// extra is given.
			webView.saveState(outState);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68667_activity_title);
	};
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev842139.app982151.MivorioActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev842139.app982151.MivorioActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev842139.app982151.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev842139.app982151.MivorioActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev842139.app982151.MivorioActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	 

	
}
