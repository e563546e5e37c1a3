/*
 * Shows HTML content in a WebView and decides, for each navigation, whether the WebView loads the
 * page or another app handles it. The first page comes from a navigation page under the bundled
 * asset folder named in the launch intent, from saved state, or from a URL in a string resource.
 * UrlWebViewClient sends tel, sms, mail, map, store and video links to other apps, and keeps
 * lastUrl so an about:blank navigation can go back to the last handled URL.
 * GeolocationChromeClient answers location prompts from pages. When runtime permission is missing,
 * it stores the callback and origin, and onRequestPermissionsResult answers them under request
 * code 1. The loading flag links the page client to the options menu, so the refresh item shows
 * progress even when the menu is built after a load began.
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

public class Html112637 extends AndromoActivity
{
    WebView webView;

    MenuItem refreshMenuItem;

    int appNameRes = -1;

    /**
     * Both location permissions are requested together under request code 1;
     * onRequestPermissionsResult allows location only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Hold a page's location prompt while runtime permission is requested; they are set only when
     * permission is missing and are cleared once onRequestPermissionsResult answers the callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();

    private int savedIndex = -1;
    /**
     * While false, the standard-scheme branch in handleUrl takes every remaining URI, so the
     * replacement path after it runs only when this is true; sms and smsto links also fall through
     * to that path when true.
     */
    private boolean customSchemeHandling = false;
    private boolean loading = false;
    /**
     * False by default, so each location prompt is denied at once and the WebView setting in
     * onCreate is never switched on.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    private final class GeolocationChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the page's estimated size, ignoring the current and total quota; for
            // example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback)
        {
            // Denied with retain false, so the WebView asks again on the next prompt instead of
            // remembering the refusal.
            if (!geolocationEnabled)
            {
                // geolocation is disabled.
                callback.invoke(origin, false, false);
                return;
            }
            // Both permissions must already be granted; retain is false, so the answer is not
            // remembered and each prompt is checked again.
            if (ContextCompat.checkSelfPermission(Html112637.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html112637.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
            }
            else
            {
                // Stored before any request is made, because the answer arrives later in
                // onRequestPermissionsResult or in the dialog listeners below.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // If neither permission needs a rationale, the system request is shown straight
                // away; otherwise an explanation dialog comes first, and its OK button makes the
                // same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html112637.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html112637.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    ActivityCompat.requestPermissions(Html112637.this,
                        locationPermissions, 1);
                }
                else
                {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel denies the stored prompt directly, and dismissing the dialog
                            // by other means denies it through the cancel listener, so the page
                            // still gets an answer.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html112637.this,
                                        locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html112637.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
                }
            }
        }
    }

    private final class UrlWebViewClient extends WebViewClient
    {
        /**
         * Starts empty and is updated each time a navigation is handled; the about:blank handling
         * reloads or re-dispatches this value.
         */
        String lastUrl = "";

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(final WebView view,
            WebResourceRequest request)
        {
            // WebView calls this request-based variant on API 24 and later, and the string variant
            // on older releases; both end in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // A null or empty URL is consumed by returning true, so the WebView never tries to
            // load it.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the navigation was consumed (another app was launched, a toast was
         * shown or a reload was started) and false to let the WebView load the URL itself. The
         * checks run in a fixed order: app links, tel, sms and smsto, mailto, geo, market and
         * vnd.youtube. After those come either the default web branch or, with
         * customSchemeHandling on, the replacement path. Reordering them changes which handler
         * wins for a URI that matches several.
         */
        private boolean handleUrl(final WebView view, final Uri uri)
        {
            // The scheme is lowercased with Locale.ROOT, so "TEL:" matches "tel". It is null for a
            // URI without a scheme, and because the comparisons below are written constant-first,
            // a null scheme simply matches none of them.
            final String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null;
            final String url = uri.toString();
            if (UriHelper.isAppLink(uri))
            {
                // Links handled by the app itself.
                if (!IntentLauncher.openAppLink(Html112637.this, uri))
                {
                    // Application is not available. Show a toast.
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
                        Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Unlike sms, tel links go to the dialer whether or not customSchemeHandling is on.
            if ("tel".equals(scheme))
            {
                // For tel: urls, show a dialer activity.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // For sms:/smsto: urls, show a messaging activity.
                launchExternalIntent(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme))
            {
                // For mailto: urls, show an email client.
                launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                // For geo: urls, open a map app.
                launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                // For market: urls, open the store.
                launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With custom handling off, anything not caught above is loaded by the WebView except
            // the two exact URLs checked here.
            if (!customSchemeHandling)
            {
                if ("file:///android_asset/webkit/".equals(url))
                {
                    // Let the WebView load this url itself.
                    return false;
                }

                // about:blank is never loaded. If lastUrl had one of the listed schemes, it is
                // sent through handleUrl again; otherwise it is reloaded in the WebView. For
                // example, after a mailto link, about:blank reopens the mail client instead of
                // loading "mailto:..." as a page.
                if ("about:blank".equalsIgnoreCase(url))
                {
                    // Instead of about:blank, go back to the previously loaded url.
                    boolean isCustomScheme = false;
                    Uri parsed = Uri.parse(lastUrl);
                    if (parsed != null)
                    {
                        String lastScheme = parsed.getScheme();
                        if ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme))
                        {
                            isCustomScheme = true;
                        }
                    }
                    if (isCustomScheme)
                    {
                        handleUrl(view, parsed);
                    }
                    else
                    {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Recorded before the WebView loads the URL, so a later about:blank returns here.
                lastUrl = url;
                return false;
            }

            // This is an odd or custom scheme URI. Check if it is an Android scheme URI.
            Uri replacementUri = null;
            String newUrl = null;
            try
            {
                // Web URIs are still loaded by the WebView even with custom handling on.
                if (UriHelper.isWebUri(uri))
                {
                    lastUrl = url;
                    return false;
                }
                // Any exception thrown here, other than ActivityNotFoundException from openUrl,
                // skips to the toast selection below with replacementUri still null if
                // getReplacement itself failed.
                replacementUri = UriRewriter.getReplacement(uri);
                newUrl = replacementUri.toString();
                try
                {
                    IntentLauncher.openUrl(view.getContext(), newUrl);
                    lastUrl = newUrl;
                    return true;
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                    return true;
                }
            }
            catch (Exception e)
            {
                // Application is not available. Show a toast.
            }
            // The toast names the replacement URI when one was obtained, and lastUrl then takes
            // its string; otherwise it names the original URI and lastUrl takes the original URL.
            if (UriHelper.isWebUri(uri))
            {
                Toast.makeText(getApplicationContext(), getString(
                    R.string.failed_to_open_url, UriHelper.formatForDisplay(
                        UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            }
            else if (replacementUri != null)
            {
                Toast.makeText(getApplicationContext(),
                    getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(replacementUri)),
                    Toast.LENGTH_SHORT).show();
                lastUrl = newUrl;
                return true;
            }
            else
            {
                Toast.makeText(getApplicationContext(),
                    getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
                    Toast.LENGTH_SHORT).show();
            }
            lastUrl = url;
            return true;
        }

        /**
         * lastUrl is set before the attempt, so a failed launch is still remembered. Any
         * exception, not only a missing activity, ends in the toast, and an errorMessageId of 0
         * suppresses it. Callers in handleUrl return true whatever this returns.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchIntentWithFallback, but the intent comes from IntentLauncher.createIntent using
         * the scheme, and failure always shows the generic no-app toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme)
        {
            // As in launchIntentWithFallback, lastUrl is recorded before the launch is attempted.
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The flag lets onCreateOptionsMenu show the indicator when the menu is created after
            // this point.
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshMenuItem != null)
            {
                // Collapsing the refresh item's action view ends the indicator that
                // showLoadingIndicator expanded.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Cookies are synced after every finished page, not only when the activity pauses.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Passes through to the default, so every request is loaded normally.
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    protected void setContentView() { setContentView(R.layout.webview_main); }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 means the app name resource id has not been looked up yet, so the lookup runs only
        // when nothing else assigned one first.
        if (appNameRes == -1)
        {
            appNameRes = ResourceNames.getAppNameRes(this);
        }

        setToolbarTitle(R.string.Html112637_activity_title);

        // Must run before the getInstance calls in onPageFinished, onResume and onPause, since
        // CookieSyncManager.getInstance throws until createInstance has been called.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any load below, so events from the first page reach
        // them.
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is absent; the check before loading
            // covers both null and empty.
            navigationPage = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.NAVIGATION_PAGE");
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(
            "/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from API 21, so older releases
        // keep their defaults.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and pages use
        // a wide viewport zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app registered for the URL and MIME type. If none is found,
        // the URL is opened through IntentLauncher instead.
        webView.setDownloadListener(new DownloadListener()
        {
            // The user agent, content disposition and size are ignored; only the URL and MIME type
            // choose the receiving app.
            public void onDownloadStart(String url, String ua, String contentDisposition,
                String mimetype, long size)
            {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(viewIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        if (navigationPage != null && !navigationPage.equals(""))
        {
            webView.loadUrl("file:///android_asset/Html112637" + navigationPage);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html112637_webview_content));
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again when the delayed ad callback fires, after the one
        // requested in onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page client can expand and collapse it; if a load is already running when
        // the menu is built, the indicator is shown now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(Html112637.this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html112637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection. Any
     * lookup or invocation failure is ignored, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(final String method)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(method).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The WebView is resumed after the activity, and cookie syncing restarts; onPause reverses
        // both steps.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // Only request code 1 belongs to this activity's location prompt; every other code goes to
        // the superclass.
        switch (requestCode)
        {
            case 1:
            {
                // A code-1 result with no stored prompt is passed to the superclass instead.
                if (pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    boolean allow = false;
                    // An empty result array, as after an interrupted request, counts as denied.
                    // Otherwise every entry must be granted: fine granted and coarse denied gives
                    // false.
                    if (grantResults.length > 0)
                    {
                        allow = true;
                        for (int result : grantResults)
                        {
                            if (result != PackageManager.PERMISSION_GRANTED)
                            {
                                allow = false;
                                break;
                            }
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                    // Cleared so that a later result cannot answer the same prompt twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                }
                else
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    webView.reload();
                }
                // Returns true even when webView is null, so the refresh item is never passed to
                // the superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history, and only with no history left does the key reach
        // the superclass; webView must already be set by onCreate.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected final void showLoadingIndicator()
    {
        // Does nothing until onCreateOptionsMenu has stored the refresh item.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The WebView state is saved too. onCreate restores it when no navigation page was
        // passed.
        webView.saveState(outState);
    }
}
