/*
 * Hosts one WebView that shows bundled HTML pages or a start URL, and sends link clicks for
 * special schemes (app links, tel, sms, mailto, geo, market, vnd.youtube) to other apps instead of
 * loading them. HtmlWebViewClient decides each navigation in handleUrlOverride and records the
 * last handled URL in lastUrl, so a later about:blank navigation can replay it. HtmlChromeClient
 * answers page geolocation prompts; when runtime location permission is missing it parks the
 * callback and origin in geoCallback and geoOrigin, which onRequestPermissionsResult later
 * resolves and clears. Page start and finish events toggle pageLoading and the refresh menu item,
 * and the lifecycle methods pause and resume the WebView and cookie syncing.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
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
import java.util.Locale;

public class Html112650 extends AndromoActivity {
	/**
	 * Both location permissions are always requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	WebView webView;

	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate fills it once through ResourceNames.
	 */
	int appNameRes = -1;
	private int defaultIndex = -1;

	private static AppChecker parentChecker = new AppChecker();
	/**
	 * Nothing in this class reassigns these flags, so their initial values fix which branches
	 * handleUrlOverride, the chrome client and onCreate take.
	 */
	private boolean externalLinksHandled = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Holds a single pending geolocation prompt; a second prompt before the permission result
	 * overwrites the first.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing or failing
	 * method is ignored, and nothing happens before onCreate assigns webView.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}

		try {
			Method webViewMethod = WebView.class.getMethod(methodName);
			webViewMethod.invoke(webView);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exc) {
			// method not available on this WebView; ignore
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground and is stopped again in
		// onPause.
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	private final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimated size, e.g. an estimate of 5 MB yields a 10 MB
			// quota, whatever the current quota is.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is denied at once; the third argument false means
			// the decision is not retained.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html112650.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html112650.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored because the answer arrives asynchronously, from the dialog or from
					// onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;

					// When the system asks for a rationale, a dialog is shown first: the positive
					// button requests permissions, while the negative button or cancelling denies
					// the stored origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html112650.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html112650.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String rationaleText = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html112650.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html112650.this)
							.setMessage(rationaleText)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					} else {
						// The outcome arrives in onRequestPermissionsResult with request code 1.
						ActivityCompat.requestPermissions(Html112650.this, locationPermissions, 1);
					}

				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				// Only a pending prompt is answered here; without one, control falls through to
				// the superclass.
				if (geoCallback != null && geoOrigin != null) {
					boolean hasPermissions = false;
					// An empty result array, as from an interrupted request, counts as denied, and
					// a single denied permission denies the whole request.
					if (grantResults.length > 0) {
						hasPermissions = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								hasPermissions = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, hasPermissions, false);
					// Clearing the pending state lets a later code-1 result pass through to the
					// superclass.
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// no pending geolocation request: fall through
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	private final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Updated by nearly every branch of handleUrlOverride and replayed when about:blank is
		 * requested.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI before trying; returns true if the activity starts, otherwise shows the
		 * given message unless its id is 0 and returns false.
		 */
		private boolean startActivityForUri(String action, Uri fullUri, int errorMessageId) {
			this.lastUrl = fullUri.toString();
			try {
				Intent intent = new Intent(action, fullUri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			
			return false;
		}

		/**
		 * Like startActivityForUri, but the intent comes from IntentLauncher.createIntent with the
		 * original scheme, and failure always shows the generic message.
		 */
		private boolean openIntentForUri(Uri fullUri, String originalScheme) {
			this.lastUrl = fullUri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(fullUri, originalScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}
		
		/**
		 * Returns true when the navigation is consumed here and false to let the WebView load it.
		 * Checks run in order: app links, fixed schemes, the external-link branch, then the asset
		 * and about:blank special cases.
		 */
		private boolean handleUrlOverride(WebView view, Uri fullUri) {
			String originalScheme = fullUri.getScheme();
			String originalUrl = fullUri.toString();
			String lcScheme = originalScheme != null ? originalScheme.toLowerCase(Locale.ROOT) : null;
			
			if (UriHelper.isAppLink(fullUri)) {
				if (!IntentLauncher.openAppLink(Html112650.this, fullUri)) {
					Toast.makeText(
						getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(fullUri)), 
						Toast.LENGTH_SHORT
					).show();
				}
				// An app link counts as handled even when opening it failed.
				this.lastUrl = fullUri.toString();
				return true;
			}
			
			// telephone link
			if ("tel".equals(lcScheme)) {
				// Every scheme branch returns true whether or not the launch succeeded, so the
				// WebView never loads these URLs.
				startActivityForUri(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toDialUri(fullUri), 5432), R.string.dialer_not_available);
				return true;
			}

			// sms intent urls - don't go ahead with this if external links are handled
			if (!externalLinksHandled && ("sms".equals(lcScheme) || "smsto".equals(lcScheme))) {
				openIntentForUri(UriRewriter.rewrite(fullUri, 5432), lcScheme);
				return true;
			}

			// mailto links
			if ("mailto".equals(lcScheme)) {
				startActivityForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(fullUri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			// map location
			if ("geo".equals(lcScheme)) {
				startActivityForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(fullUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			// market links
			if ("market".equals(lcScheme)) {
				startActivityForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(fullUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			// YouTube video link
			if ("vnd.youtube".equals(lcScheme)) {
				startActivityForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(fullUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// external links
			if (externalLinksHandled) {
				Uri intentUri = null;
				String newUrl = null;
				try {
					// URIs meant for the WebView are left to it; an exception in any step below
					// drops to the fallback messages after the try.
					if (UriHelper.isWebUri(fullUri)) {
						this.lastUrl = originalUrl;
						return false;
					}
					
					intentUri = UriRewriter.getReplacement(fullUri);
					newUrl = intentUri.toString();
					try {
						// A missing app only shows a message; the URL still counts as handled.
						IntentLauncher.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = newUrl;
					return true;
				} catch(Exception e) {
				}

				// After an exception the message shows how far handling got: a non-null intentUri
				// means conversion succeeded and opening failed, so lastUrl takes the converted
				// URL. Every path here returns true, so a failed external link is never loaded in
				// the WebView.
				if (UriHelper.isWebUri(fullUri)) {
					Toast.makeText(
						getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.getDisplayUrl(fullUri))), 
						Toast.LENGTH_SHORT
					).show();
				} else if (intentUri != null) {
					Toast.makeText(
						getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(intentUri)), 
						Toast.LENGTH_SHORT
					).show();
					this.lastUrl = newUrl;
					return true;
				} else {
					Toast.makeText(
						getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(fullUri)), 
						Toast.LENGTH_SHORT
					).show();
				}
				this.lastUrl = originalUrl;
				return true;
			}
			
			// This exact asset URL loads normally and leaves lastUrl unchanged.
			if ("file:///android_asset/webkit/".equals(originalUrl)) {
				return false;
			}

			// about:blank: re-handle the previously requested url
			if ("about:blank".equalsIgnoreCase(originalUrl)) {
				// Replays the previous URL: special schemes go back through handleUrlOverride,
				// anything else is loaded in the WebView. E.g. lastUrl "tel:123" has scheme tel,
				// so the dialer opens again.
				Uri lastUri = Uri.parse(this.lastUrl);
				boolean isCustomScheme = false;
				if (lastUri != null) {
					String lastUrlScheme = lastUri.getScheme();
					isCustomScheme = 
						"andromo".equals(lastUrlScheme) || 
						"tel".equals(lastUrlScheme) || 
						"mailto".equals(lastUrlScheme) || 
						"geo".equals(lastUrlScheme) || 
						"market".equals(lastUrlScheme) || 
						"vnd.youtube".equals(lastUrlScheme) ||
						"sms".equals(lastUrlScheme) || 
						"smsto".equals(lastUrlScheme)
					;
				}
					
				if (isCustomScheme) {
					// The replayed URI never has scheme "about", so this recursion cannot reach
					// the about:blank branch again.
					this.handleUrlOverride(view, lastUri);
					return true;
				} else {
					view.loadUrl(this.lastUrl);
					return true;
				}
			}

			this.lastUrl = originalUrl;
			return false;
		}
		
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ overload; both overloads funnel into handleUrlOverride.
			return handleUrlOverride(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading and still recorded in lastUrl.
			if (url != null && !url.equals("")) {
				return handleUrlOverride(view, Uri.parse(url));
			}
			
			this.lastUrl = url;
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {}
		
		@Override
		public void onLoadResource(WebView view, String url) {}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Flushes cookies after each finished page so they persist beyond the session.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before showLoadingIndicator so onCreateOptionsMenu, if it runs later, can apply the
			// loading state.
			pageLoading = true;
			showLoadingIndicator();
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void showLoadingIndicator() {
		// Implementation of refresh button
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html112650_activity_title);
	}
	   
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
   
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// back button navigates through the browser history
		if ( (keyCode == android.view.KeyEvent.KEYCODE_BACK) && webView.canGoBack() ) {
			webView.goBack();
			return true;
		}

		// otherwise allow the OS to handle it
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Resolved only once per activity instance.
        if (this.appNameRes == -1) {
			this.appNameRes = ResourceNames.getAppNameRes(this);
		}
        
        setToolbarTitle(R.string.Html112650_activity_title);
        // Created here because onResume and onPause call CookieSyncManager.getInstance, which
        // needs an instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        // All settings are applied before the first loadUrl below, so the start page loads with
        // them.
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21+ mixed content uses compatibility mode and third-party cookies are accepted
        // for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives zoom, overview mode and wide viewport together; the on-screen zoom
        // buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are offered to a viewer by URL and MIME type; if none exists,
				// IntentLauncher.openUrl is tried, and its exceptions are not caught here.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

        String sHomeURL = "";
        Intent currentIntent = this.getIntent();
        if (currentIntent != null) {
    		sHomeURL = currentIntent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.NAVIGATION_PAGE");
        }
        if ( (sHomeURL != null) && (!sHomeURL.equals("")) ) {
        	sHomeURL = "file:///android_asset/Html112650" + sHomeURL;
            webView.loadUrl(sHomeURL);
        } else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
        	webView.loadUrl(getString(R.string.Html112650_webview_content));
        }
        
        // load ad
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it when no navigation extra is given.
        webView.saveState(outState);
    }


    @Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the same ad load onCreate performs.
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept for the page events; if a page is already loading when the menu is built, the
		// loading state is applied right away.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
        if (item.getItemId() == R.id.refresh) {
        	// Refresh is consumed even when webView is null, so the superclass never sees it.
        	if (webView != null) {
        		webView.reload();        		
        	}
        	return true;
        } else {
        	return super.onOptionsItemSelected(item);        	
        }
    }
	
}
