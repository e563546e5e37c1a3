package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest
{
    @Test
    public void launcherListsTheSevenScreensAndOpensOne()
    {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Website", list.getAdapter().getItem(6));
        shadowOf(list).performItemClick(6);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website657800.class.getName(), next.getComponent().getClassName());
        Website657800 site = Robolectric.buildActivity(Website657800.class, next).setup().get();
        WebView web = site.findViewById(R.id.webView1);
        assertEquals("http://localhost:8733/website/index.html", shadowOf(web).getLastLoadedUrl());
    }
}
