package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP in chunks, reporting progress after each chunk.
 */
public class ChunkedFetcher
{
    /**
     * Told the size, asked for the chunk size, and told the bytes fetched so far after each chunk;
     * a true from onProgress stops the fetch.
     */
    public interface ProgressListener
    {
        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);

        int computeBufferSize();
    }

    private static final int MAX_REDIRECTS = 5;

    /**
     * Writes to target + ".part" and renames it over target only when complete. A stop asked by the
     * listener deletes the partial file and returns normally; an IOException deletes it and is
     * rethrown.
     */
    public static void fetch(String sourceUri, File target, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = connect(sourceUri, acceptHeader);
        File partFile = new File(target.getPath() + ".part");
        try
        {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mediaType))
                    throw new IOException("Unacceptable content type " + mediaType + " from " + sourceUri);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
            {
                byte[] buffer = new byte[listener.computeBufferSize()];
                long total = 0;
                int filled;
                do
                {
                    filled = fill(in, buffer);
                    out.write(buffer, 0, filled);
                    total += filled;
                    stopped = listener.onProgress(total);
                }
                while (!stopped && filled == buffer.length);
            }
            if (stopped)
                partFile.delete();
            else if (!partFile.renameTo(target))
                throw new IOException("Unable to rename " + partFile + " to " + target);
        }
        catch (IOException ex)
        {
            partFile.delete();
            throw ex;
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** Opens the connection, following redirects (also between http and https). */
    private static HttpURLConnection connect(String sourceUri, String acceptHeader) throws IOException
    {
        URL url = new URL(sourceUri);
        for (int redirects = 0; ; redirects++)
        {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS)
            {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code >= 300)
            {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            return connection;
        }
    }

    /** Reads until the buffer is full or the stream ends; returns the bytes read. */
    private static int fill(InputStream in, byte[] buffer) throws IOException
    {
        int filled = 0;
        int read;
        while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1)
            filled += read;
        return filled;
    }
}
