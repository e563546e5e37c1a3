/*
 * Shows a web page inside a WebView screen, loading a packaged asset page named by an intent
 * extra, saved WebView state, or a default address from resources. The activity sets up the
 * WebView, forwards its pause and resume calls by reflection, and keeps cookies synced. A chrome
 * client grants or asks for location permission, keeping the WebView's callback in shared fields
 * until onRequestPermissionsResult answers it. A navigation client decides for each link whether
 * to load it in place or hand it to another app, and remembers the last address so an about:blank
 * navigation can be redirected. Page start and finish events drive the refresh menu item's
 * animation through a shared loading flag.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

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
import android.view.KeyEvent;
import android.view.Menu;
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
import java.util.Locale;

public class Website657800 extends AndromoActivity{
	/**
	 * These are requested together with request code 1, and onRequestPermissionsResult only
	 * handles that code.
	 */
	private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"};
	private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();
	WebView webView;
    MenuItem refreshItem;
	
	/**
	 * Stays -1 until onCreate looks up the app name resource, so the lookup runs once per
	 * instance.
	 */
	int appNameRes = -1;
	private int pendingRequestCode = -1;
	private boolean useExternalBrowser = false;
	/**
	 * Set by the page start and finish callbacks, so onCreateOptionsMenu can start the animation
	 * when the menu is built while a page is already loading.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, each page's location request is denied at once without asking the user.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold the WebView's location callback and origin while a permission request or rationale
	 * dialog is open. Both must be non-null for a result to be delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	private static boolean isInsideAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failing call is ignored without notice, and nothing happens before webView is set.
	 */
	private void callWebViewMethod(String name) {
       
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);

            } catch (NoSuchMethodException e) {
                // No such method.
            } catch (IllegalAccessException e) {
                // Illegal Access.
            } catch (InvocationTargetException e) {
                // Invocation Target Exception.
            }
        }
    }
    
    /**
     * Expanding the refresh item's action view shows the loading animation. This does nothing
     * until the options menu has been created.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website657800_activity_title);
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
		return parentChecker.isParentReachable(this, "material");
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
	   if (appNameRes == -1) {
			appNameRes = ResourceNames.getAppNameRes(this);
		}
	   setToolbarTitle(R.string.Website657800_activity_title);
	   // Creates the cookie sync singleton. onResume, onPause and onPageFinished call getInstance,
	   // so this must run before them.
	   CookieSyncManager.createInstance(this);
	   
	   webView = (WebView) findViewById(R.id.webView1);
        // Location access also depends on geolocationEnabled, which is checked here and again in
        // the chrome client.
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
	   
	   webView.setWebViewClient(new UrlLoadingClient());
	   webView.getSettings().setJavaScriptEnabled(true);
	   webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	   webView.getSettings().setLightTouchEnabled(true);
	   webView.getSettings().setDatabaseEnabled(true);
	   webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	   webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, mixed HTTP content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance()
                    .setAcceptThirdPartyCookies(webView, true);
        }

       if (android.os.Build.VERSION.SDK_INT > 7) {
    	   webView.getSettings().setPluginState(WebSettings.PluginState.ON);	        	
       }

        // One zoom flag turns on pinch zoom, overview loading and the wide viewport together,
        // while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are offered to any app that can view the URL with its MIME type. If none is
        // found, the URL goes to IntentLauncher.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });
	   
	   String navigationPage = "";
	   Intent intent = getIntent();
	   if(intent!=null){
		   navigationPage = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.NAVIGATION_PAGE");
	   }
	   if(navigationPage!=null && !navigationPage.equals("")
			   && isInsideAssetFolder("file:///android_asset/Website657800" + navigationPage)){
        webView.loadUrl("file:///android_asset/Website657800" + navigationPage);

	   } else {

           if (savedInstanceState != null) {
               webView.restoreState(savedInstanceState);
           } else {
               webView.loadUrl(getString(R.string.Website657800_webview_content));
           }
	   }
	   // AdLoader.loadContentAd is called here and again from onDelayedAdLoad.
	   LinearLayout contentAdLayout =  (LinearLayout)findViewById(R.id.contentAdLayout);	
	   AdLoader.loadContentAd(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can start and stop the refresh animation. If a
        // load began before the menu existed, the animation starts now.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout =  (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through the WebView history first and only leaves the screen when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {           
        	webView.goBack();
            return true;
        }
      
        return super.onKeyDown(keyCode, event);}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.refresh:
			if(webView!=null){
				// A reload also fires onPageStarted, which restarts the refresh animation.
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}		
	}
	
	@Override
    protected void onPause() {      
        super.onPause();       
        // WebView pause is forwarded by name, and cookie syncing stops while the screen is hidden.
        // onResume reverses both.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request (code 1) with a waiting callback and origin is handled here.
		// Anything else goes to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Access is allowed only if every result is granted. An empty result array, as when the
		// request is interrupted, counts as denied.
		boolean allGranted = true;
		if (grantResults.length > 0) {
			int length = grantResults.length;

			for (int index = 0; index < length; ++index) {
				int grantResult = grantResults[index];
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		} else {
			allGranted = false;
		}

		// The third argument, false, means the WebView does not keep the decision, so the page
		// asks again next time. The pending fields are cleared afterwards so a later result cannot
		// answer an old callback.
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

    @Override
    protected void onResume() {
    	super.onResume();    	
    	callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
	protected void setContentView() {		
		setContentView(R.layout.webview_main);
	}

    private final class GeoChromeClient extends WebChromeClient {
        private GeoChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimatedSize of 5,000,000 bytes
            // becomes a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                             final GeolocationPermissions.Callback callback) {
            // Grants at once when both location permissions are held. Otherwise it stores the
            // callback and either requests the permissions directly or first shows a rationale
            // dialog.
            if (Website657800.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website657800.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Website657800.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Website657800.this.pendingGeoCallback = callback;
                    Website657800.this.pendingGeoOrigin = origin;
                    // The rationale dialog is shown only when the system asks for it for at least
                    // one of the two permissions.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website657800.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website657800.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Website657800.this, Website657800.locationPermissions, 1);
                    } else {
                        String message = Website657800.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel answers the page with a denial. OK starts the runtime
                                // request, whose outcome arrives in onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website657800.this.pendingGeoCallback.invoke(Website657800.this.pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website657800.this, Website657800.locationPermissions, 1);
                                }

                            }
                        };
                        // Closing the dialog without pressing a button counts as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Website657800.this.pendingGeoCallback.invoke(Website657800.this.pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website657800.this).setMessage(message).setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener).setOnCancelListener(cancelListener).create().show();
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    private final class UrlLoadingClient extends WebViewClient {
        /**
         * Holds the last address seen or handed to another app. An about:blank navigation
         * redirects back to it.
         */
        String lastUrl = "";

        private UrlLoadingClient() {
        }

        /**
         * Starts the intent that IntentLauncher builds for the scheme. On any failure it shows a
         * toast and returns false. lastUrl is updated either way.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent newIntent = IntentLauncher.createIntent(uri, scheme);
                Website657800.this.startActivity(newIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website657800.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts an intent with the given action and URI. If that fails, it shows the given
         * message unless the id is 0, and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsgId) {
            this.lastUrl = uri.toString();

            try {
                Intent newIntent = new Intent(action, uri);
                Website657800.this.startActivity(newIntent);
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(Website657800.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself, and false to let it load.
         * Checks run in order: app links, then tel, sms/smsto (only when the external browser is
         * off), mailto, geo, market and vnd.youtube are each passed to another app. After that
         * come the external-browser branch, the WebKit asset page, about:blank and finally
         * ordinary loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // The scheme is lower-cased with Locale.ROOT so matching ignores case and does not
            // depend on the device locale. For example, TEL: matches tel.
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null;
            String uriString = uri.toString();
            if (UriHelper.isAppLink(uri)) {
                // A failed app-link open only shows a toast, and loading in the WebView is still
                // blocked.
                if (!IntentLauncher.openAppLink(Website657800.this, uri)) {
                    Toast.makeText(Website657800.this.getApplicationContext(), Website657800.this.getString(R.string.failed_to_open_url, new Object[]{UriHelper.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                this.launchIntent("android.intent.action.DIAL", UriRewriter.rewrite(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if ((!Website657800.this.useExternalBrowser) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchExternalUri(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Website657800.this.useExternalBrowser) {
                // In external-browser mode, web URIs stay in the WebView. Any other URI is
                // replaced through UriRewriter.getReplacement and opened outside. Every path out
                // of the catch returns true, so a failed open never falls back to loading in the
                // WebView.
                String finalUrl = null;
                Uri finalUri = null;

                try {
                    if (UriHelper.isWebUri(uri)) {
                        this.lastUrl = uriString;
                        return false;
                    }

                    finalUri = UriRewriter.getReplacement(uri);
                    finalUrl = finalUri.toString();

                    try {
                        IntentLauncher.openUrl(view.getContext(), finalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website657800.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = finalUrl;
                    return true;
                } catch (Exception e) {
                    // Opening failed: report the address that could not be opened
                    if (UriHelper.isWebUri(uri)) {
                        Toast.makeText(Website657800.this.getApplicationContext(), Website657800.this.getString(R.string.failed_to_open_url, new Object[]{UriHelper.formatForDisplay(UriHelper.getDisplayUrl(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (finalUri != null) {
                        Toast.makeText(Website657800.this.getApplicationContext(), Website657800.this.getString(R.string.failed_to_open_url, new Object[]{UriHelper.getDisplayUrl(finalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = finalUrl;
                        return true;
                    } else {
                        Toast.makeText(Website657800.this.getApplicationContext(), Website657800.this.getString(R.string.failed_to_open_url, new Object[]{UriHelper.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = uriString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // The retry target is lastUrl. A custom scheme is routed through handleUrl again,
                // and anything else is loaded in the WebView. Both paths return true, so the
                // about:blank navigation itself never loads.
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean isCustomScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isCustomScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (isCustomScheme) {
                    this.handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            } else {
                // Any other URI loads in place and becomes the new lastUrl.
                this.lastUrl = uriString;
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, stops the refresh animation and flushes cookies to storage.
            Website657800.this.pageLoading = false;
            if (Website657800.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Website657800.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the page as loading, so a menu created later still starts the animation.
            Website657800.this.pageLoading = true;
            Website657800.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This is the API 24 and later path, and both overloads share handleUrl.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and stored as lastUrl.
            if (url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }
}
