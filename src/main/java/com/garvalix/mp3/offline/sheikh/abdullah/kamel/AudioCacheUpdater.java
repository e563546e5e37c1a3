/*
 * Marks one key as downloaded in a named cache file and saves it, whether or not that map is
 * loaded. The service runs in the foreground with the saver's notification. It uses the registered
 * map, or else reads the file or starts from an empty map, applies three updates, and writes
 * through AudioCacheSaver.write. The result broadcast carries every extra of the request.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one
 * (action SET_DOWNLOADED), and broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String BROADCAST_PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheUpdater.broadcast.";

    /**
     * Written by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result;
        try
        {
            // A registered map is updated in place, so a later save of it keeps the change.
            AudioCacheMap audioCache = AudioCacheService.getCache(filename);
            if (audioCache == null)
                audioCache = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            // Only the file name is stored: a path ending in "/audio_cache/abc.mp3" stores
            // "abc.mp3", and getPath rebuilds the full path from the map's folder.
            audioCache.setFilename(key, new File(path).getName());
            audioCache.setSaved(key, true);
            // Each of the three updates that changes something fires the map's status callback, if
            // one is set.
            audioCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // After onDestroy nothing is written and the file stays as it was; a registered map
            // keeps the change in memory.
            if (destroyed)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheSaver.write(this, filename, audioCache);
                result = "SAVED";
            }
        }
        catch (IOException | ClassNotFoundException | ClassCastException ex)
        {
            ex.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
