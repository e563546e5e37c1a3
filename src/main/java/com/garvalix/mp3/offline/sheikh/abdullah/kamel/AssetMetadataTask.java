package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track, given as an open file descriptor, which the task
 * closes. The callback gets the tags, or null when they could not be read.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackDetails>
{
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... fds)
    {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackDetails(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
                fd.close();
            }
            catch (IOException e)
            {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details)
    {
        callback.onTrackInfo(details);
    }
}
