package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (http or https URL) or local (path or file:// URI) track. The
 * callback gets the tags, or null when they could not be read.
 */
class FileMetadataTask extends MetadataTask<String, TrackDetails>
{
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris)
    {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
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
