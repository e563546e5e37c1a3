package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, installs the
 * Toolbar as action bar, shows Up when a parent screen of this app is reachable and navigates to
 * it, and tells the subclass the toolbar colors once it has been created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Answers whether one of the activity's parent class names is an activity of this app.
     */
    public static class AppChecker
    {
        public AppChecker()
        {
        }

        public boolean isParentReachable(AndromoActivity activity, String flavour)
        {
            return findParentClassName(activity) != null;
        }
    }

    /**
     * The first entry of getParentClassNamesArray() that names an activity declared in this app,
     * other than the activity itself; null when there is none.
     */
    private static String findParentClassName(AndromoActivity activity)
    {
        try
        {
            for (String name : activity.getParentClassNamesArray())
            {
                if (name == null || name.equals(activity.getClass().getName()))
                {
                    continue;
                }
                try
                {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // not an activity of this app
                }
            }
        }
        catch (RuntimeException e)
        {
            // no parent names
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable())
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            Drawable background = toolbar != null ? toolbar.getBackground() : null;
            int bgColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(bgColor, -1);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId)
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    /**
     * Called by the subclasses once they have inflated their own menu; the flag has no meaning.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            String parent = findParentClassName(this);
            if (parent != null)
            {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }
}
