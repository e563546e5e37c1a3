package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here: the content server first, then the launcher,
 * and prints what the launcher shows. With -Dscreen=N it then opens the launcher's entry N
 * (0 to 6) and prints what that screen shows. Not part of the test run: the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT, new File("stubs/content"));
        server.start();
        // The audio screens bind their services: Robolectric creates the real ones for them.
        System.setProperty("robolectric.bindRealServices", "true");
        try
        {
            MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
            print(launcher);
            String screen = System.getProperty("screen", "");
            if (screen.length() > 0)
            {
                ListView list = launcher.getListView();
                shadowOf(list).performItemClick(Integer.parseInt(screen));
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                runPlaylistManager();
                ShadowLooper.idleMainLooper();
                print(activity);
            }
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * Runs what a screen asks of its playlist manager (LOAD, EXPAND, SAVE), as Android would
     * start it, until the screen has asked nothing new for a second.
     */
    private static void runPlaylistManager() throws Exception
    {
        ServiceController<? extends Service> manager = null;
        for (long last = System.currentTimeMillis(); System.currentTimeMillis() - last < 1000; Thread.sleep(10))
        {
            ShadowLooper.idleMainLooper();
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            {
                if (started.getComponent().getClassName().endsWith("_PlaylistManager"))
                {
                    if (manager == null)
                    {
                        manager = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).create();
                    }
                    manager.withIntent(started).startCommand(0, 0);
                    last = System.currentTimeMillis();
                }
            }
        }
    }

    private static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        if (activity instanceof MainActivity)
        {
            ListView list = ((MainActivity) activity).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++)
            {
                System.out.println("  [" + i + "] " + list.getAdapter().getItem(i));
            }
            return;
        }
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof WebView)
        {
            System.out.println(indent + "page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
