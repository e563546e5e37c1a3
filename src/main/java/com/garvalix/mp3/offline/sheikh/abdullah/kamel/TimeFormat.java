package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import java.util.Locale;

/**
 * Playback times as shown by the controls.
 */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time shows as "0:00". */
    static String format(int millis)
    {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
