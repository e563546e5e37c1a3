/*
 * Deletes the given paths on a background thread and hands the callback, on the main thread,
 * whether none of them still exists.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            file.delete();
            // Success is judged by absence, not by the result of delete(): a path that never
            // existed counts as gone, and any one file left makes the whole result false.
            success &= !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onComplete(success);
    }
}
