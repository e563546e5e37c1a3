package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * The API type of AudioCacheService, as handed out through its ServiceBinder.
 */
public interface AudioCacheApi
{
    /**
     * Reports a change to a record of an AudioCacheMap.
     */
    interface StatusCallback
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
