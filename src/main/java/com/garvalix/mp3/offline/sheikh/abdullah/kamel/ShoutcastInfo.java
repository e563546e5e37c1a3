package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * The statistics of a SHOUTcast station, as its 7.html page gives them:
 * current listeners, status, peak, maximum, unique listeners, bitrate and current song.
 */
class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the station's source is connected. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String currentSong;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String currentSong)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The one instance that means "no statistics"; callers compare with it by reference.
     */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * The title the station is playing, "" when there is none.
     */
    String getCurrentSong()
    {
        return currentSong;
    }
}
