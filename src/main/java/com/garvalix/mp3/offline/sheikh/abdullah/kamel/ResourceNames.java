package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.content.Context;

/**
 * The app's name, as the manifest label gives it.
 */
final class ResourceNames
{
    private ResourceNames()
    {
    }

    /** String resource id of the app name. */
    static int getAppNameRes(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId)
    {
        if (resId > 0)
        {
            return context.getString(resId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
