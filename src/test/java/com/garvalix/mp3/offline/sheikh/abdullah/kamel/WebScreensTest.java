/*
 * Opens the launcher and the web screens under Robolectric and checks which page each WebView
 * loads. It also checks how each screen's WebViewClient routes links: to another app's activity,
 * to a toast when nothing handles them, to another screen through the app-link scheme, or into the
 * WebView itself. Further tests cover refresh, back history, downloads, up navigation and the
 * decode format the Glide module applies. open() runs an activity through its full setup with the
 * given intent, which may be null.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest
{
    /**
     * The bundled screens add this path to their asset folder: "/page2.html" gives
     * ".../Html112637/page2.html".
     */
    private static final String EXTRA_NAVIGATION_PAGE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.NAVIGATION_PAGE";

    private static WebView webOf(Activity activity)
    {
        return activity.findViewById(R.id.webView1);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent)
    {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void launcherListsTheSevenScreensAndOpensOne()
    {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        // The launcher lists seven entries, and entry 6 is the website screen.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Website", list.getAdapter().getItem(6));
        shadowOf(list).performItemClick(6);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website657800.class.getName(), next.getComponent().getClassName());
        Website657800 site = open(Website657800.class, next);
        assertEquals("http://localhost:8733/website/index.html", shadowOf(webOf(site)).getLastLoadedUrl());
    }

    @Test
    public void bundledScreensShowTheirPageAndTheNavigationPage()
    {
        assertEquals("file:///android_asset/Html112637/index.html",
            shadowOf(webOf(open(Html112637.class, null))).getLastLoadedUrl());
        assertEquals("file:///android_asset/Html112650/index.html",
            shadowOf(webOf(open(Html112650.class, null))).getLastLoadedUrl());
        // Both bundled screens read the same extra; each gets its own copy of the intent.
        Intent intent = new Intent().putExtra(EXTRA_NAVIGATION_PAGE, "/page2.html");
        assertEquals("file:///android_asset/Html112650/page2.html",
            shadowOf(webOf(open(Html112650.class, new Intent(intent)))).getLastLoadedUrl());
        assertEquals("file:///android_asset/Html112637/page2.html",
            shadowOf(webOf(open(Html112637.class, new Intent(intent)))).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheMatchingAppOrToastWhenNoneHandlesThem()
    {
        for (Class<? extends Activity> type : new Class[] {Html112637.class, Html112650.class, Website657800.class})
        {
            Activity activity = open(type, null);
            WebView web = webOf(activity);
            WebViewClient client = shadowOf(web).getWebViewClient();

            // True means the client handled the link. The dial intent's data encodes "+" as "%2B".
            assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15551234567"));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:%2B15551234567", dial.getDataString());

            assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.com"));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:info@example.com", mail.getDataString());

            // The message text from the link's body query reaches the messaging app as the
            // "sms_body" extra.
            assertTrue(client.shouldOverrideUrlLoading(web, "sms:+15551234567?body=Salam"));
            Intent sms = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("Salam", sms.getStringExtra("sms_body"));

            // With activity checks on, a start with no matching activity throws
            // ActivityNotFoundException, so the geo link shows the screen's toast. The checks are
            // turned off again for the next loop pass.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(web, "geo:21.4225,39.8262"));
            assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

            // a page of the site loads inside the WebView
            assertTrue(!client.shouldOverrideUrlLoading(web, "file:///android_asset/Html112637/page2.html"));
        }
    }

    @Test
    public void appLinkOpensTheScreenWithItsPage()
    {
        Html112650 help = open(Html112650.class, null);
        WebView web = webOf(help);
        // An app link names a screen and a page; it starts that screen, which loads the page from
        // its assets.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "andromo://Html112637/page2.html"));
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(Html112637.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///android_asset/Html112637/page2.html", shadowOf(webOf(open(Html112637.class, next))).getLastLoadedUrl());

        // An unknown screen name is still reported as handled, with a toast quoting the link.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "andromo://NoSuchScreen/"));
        assertEquals(help.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen/"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndBackWalksThePageHistory()
    {
        ActivityController<Html112637> controller = Robolectric.buildActivity(Html112637.class).setup();
        Html112637 about = controller.get();
        WebView web = webOf(about);
        // The refresh menu item reloads the page once.
        assertTrue(about.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // With two pages in the history, back goes back once to the first page instead of
        // finishing the screen.
        shadowOf(web).pushEntryToHistory("file:///android_asset/Html112637/index.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/Html112637/page2.html");
        assertTrue(about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("file:///android_asset/Html112637/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(!about.isFinishing());
    }

    @Test
    public void downloadsGoToAnOutsideApp()
    {
        Website657800 site = open(Website657800.class, null);
        // A download is handed to an outside app as a VIEW intent carrying the reported mime type.
        shadowOf(webOf(site)).getDownloadListener().onDownloadStart("http://localhost:8733/audio/a.mp3", "", "", "audio/mpeg", 10);
        Intent view = shadowOf(site).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Html112650 help = open(Html112650.class, null);
        assertTrue(help.getSupportActionBar().getDisplayOptions() != 0);
        assertTrue(help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(help).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up starts the launcher with CLEAR_TOP and finishes the current screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(help.isFinishing());
    }

    @Test
    public void glideAppliesTheModulesDecodeFormat() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide offers no getter for the decode format, so the test reads its private field on the
        // instance that Glide.get builds with the app's module.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
