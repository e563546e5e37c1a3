package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; used to blink a label while
 * playback is paused.
 */
class BlinkTimer
{
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
