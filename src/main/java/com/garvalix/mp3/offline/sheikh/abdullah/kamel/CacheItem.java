package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import java.io.Serializable;

/**
 * One record of the audio cache: the state of a track, whether its downloaded file is kept, the
 * file's bare name inside the cache folder and the stored playback position.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean saved;
    public volatile String fileName = "";
    volatile int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
