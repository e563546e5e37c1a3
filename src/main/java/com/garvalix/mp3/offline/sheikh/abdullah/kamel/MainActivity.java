/*
 * Lists the app's screens by title and starts the tapped one, building its class name from the
 * package name and the matching SCREENS entry.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title and opens the one tapped. It is the parent that
 * R.array.activity_000_classes names, so Up from a screen returns here.
 */
public class MainActivity extends ListActivity
{
    /**
     * Simple class names, matched by position with TITLES; both arrays must keep the same length
     * and order, or a tap opens the wrong screen.
     */
    static final String[] SCREENS = {
        "Audio448951", "Audio452827", "Audio452837", "Audio455858", "Html112637", "Html112650", "Website657800"
    };
    private static final int[] TITLES = {
        R.string.Audio448951_activity_title, R.string.Audio452827_activity_title,
        R.string.Audio452837_activity_title, R.string.Audio455858_activity_title,
        R.string.Html112637_activity_title, R.string.Html112650_activity_title,
        R.string.Website657800_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++)
        {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // The position indexes SCREENS directly because the adapter lists the titles in the same
        // order; for example, position 4 starts Html112637.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
