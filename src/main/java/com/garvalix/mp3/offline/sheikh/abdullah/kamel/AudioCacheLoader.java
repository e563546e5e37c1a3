/*
 * Restores a serialized AudioCacheMap from the app's private files folder and hands it to
 * AudioCacheService. IntentService runs onHandleIntent on one background thread, one request at a
 * time, so the file read stays off the main thread. The outcome goes out as a local broadcast
 * whose action is BROADCAST_PREFIX plus the outcome word, so listeners filter on the full action.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the audio cache file EXTRA_FILENAME of the app's files folder, registers its map with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED
 * (destroyed before the read finished), echoing EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST_PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read by the worker thread; volatile makes the write
     * visible there.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        if (!getFileStreamPath(filename).exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                AudioCacheMap audioCache = read(this, filename);
                // The read may outlast the service; a map loaded after onDestroy is dropped
                // instead of being registered.
                if (destroyed)
                {
                    result = "CANCELLED";
                }
                else
                {
                    AudioCacheService.registerCache(filename, audioCache);
                    result = "LOADED";
                }
            }
            catch (IOException | ClassNotFoundException | ClassCastException ex)
            {
                // A corrupt file, or an object that is not an AudioCacheMap, ends up as ERROR, and
                // the file is left as it is.
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        // EXTRA_MERGE_AND_DELETE is echoed, defaulting to false, so the receiver gets the
        // request's choice back together with the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
    {
        File file = context.getFileStreamPath(filename);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return (AudioCacheMap) in.readObject();
        }
    }
}
