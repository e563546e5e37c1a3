package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad and hides the ad
 * holder, so the screens keep no empty slot for one.
 */
final class AdLoader
{
    private static WeakReference<LinearLayout> lastContainer;

    private AdLoader()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
            lastContainer = new WeakReference<LinearLayout>(container);
        }
    }

    static void refresh()
    {
        LinearLayout container = lastContainer != null ? lastContainer.get() : null;
        if (container != null)
        {
            loadContentAd(null, container);
        }
    }
}
