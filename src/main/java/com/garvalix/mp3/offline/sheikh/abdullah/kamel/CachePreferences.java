package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.os.Environment;

/**
 * Switches of the download cache. Each reports, at call time, whether the shared external storage
 * that holds the cache folder is mounted writable.
 */
public class CachePreferences
{
    /** Master switch: downloads and deletes of cached files can run. */
    public static boolean isCacheEnabled()
    {
        return isStorageMounted();
    }

    /** Downloaded files are kept in the cache. */
    public static boolean isCachingAllowed()
    {
        return isStorageMounted();
    }

    /** A queued record may be downloaded without a new request. */
    public static boolean isAutoDownloadAllowed()
    {
        return isStorageMounted();
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
