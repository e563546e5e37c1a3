package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so PendingIntents made with flags 0
 * do not replace each other.
 */
public class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
