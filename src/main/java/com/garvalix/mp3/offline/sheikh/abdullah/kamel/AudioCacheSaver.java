/*
 * Persists the AudioCacheMap that AudioCacheService holds under a file name. Each request runs on
 * the IntentService worker thread while the service sits in the foreground with a low-priority
 * notification. It looks up the map, writes it through write(), and reports the outcome as a local
 * broadcast BROADCAST_PREFIX plus SAVED, CANCELLED or ERROR. AudioCacheUpdater uses write() and
 * foregroundNotification() as well.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache map registered under EXTRA_FILENAME to that file in the app's files
 * folder, and broadcasts SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start command goes to the foreground with the same notification id, so repeated
        // starts update one notification instead of adding more.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Passing true also removes the notification once the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // Without a registered map there is nothing to write, and the file on disk stays
        // untouched.
        if (audioCache == null)
        {
            result = "CANCELLED";
        }
        else
        {
            try
            {
                write(this, filename, audioCache);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    /** Writes the map to filename + ".tmp" and renames it over the file; a failed write keeps the old file. */
    static void write(Context context, String filename, AudioCacheMap audioCache) throws IOException
    {
        File file = context.getFileStreamPath(filename);
        File tmpFile = context.getFileStreamPath(filename + ".tmp");
        try
        {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmpFile)))
            {
                out.writeObject(audioCache);
            }
            // A false return from renameTo is turned into an IOException, so the caller reports
            // ERROR.
            if (!tmpFile.renameTo(file))
                throw new IOException("Unable to rename " + tmpFile + " to " + file);
        }
        catch (IOException ex)
        {
            // The partial temp file is removed before the exception is rethrown to the caller.
            tmpFile.delete();
            throw ex;
        }
    }

    /** The silent notification of the cache file services while they run in the foreground. */
    static Notification foregroundNotification(Context context)
    {
        // On Android 8 and later the notification is shown only if the channel audio_cache exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
