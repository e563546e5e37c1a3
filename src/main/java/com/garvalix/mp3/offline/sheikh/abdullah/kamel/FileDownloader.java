/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras. downloadFile then
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to ChunkedFetcher with a
 * ProgressTracker that broadcasts progress. Cancel requests arrive in onStartCommand on the main
 * thread and set shared volatile flags, which the worker checks after the fetch and the tracker
 * hands back on each progress callback. Every broadcast carries the request's extras, so receivers
 * can match it to the request that started it.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        // The name passed to IntentService names its worker thread.
        super("FileDownloader");
    }

    /**
     * Set in onCreate; every broadcast method sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The next four fields are volatile because onStartCommand reads them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download in progress; onStartCommand matches cancel requests against it.
     */
    private volatile String sourceUri;
    /**
     * Timestamp extra of the download in progress, 0 when absent; a cancel with an older nonzero
     * timestamp is ignored.
     */
    private volatile long timestamp;
    /**
     * Replaced for each download, so a cancel reaches the tracker of the current fetch.
     */
    volatile ProgressTracker progressTracker;

    /**
     * Returns the written file, or the existing file when overwriting is off and it already
     * exists. Returns null when an argument is null or the fetch throws IOException, and in the
     * IOException case an ERROR broadcast has already gone out.
     */
    private File downloadFile(String sourceUri, String targetPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent)
    {
        if (sourceUri == null || targetPath == null)
            return null;

        File targetFile = new File(targetPath);
        // A directory target gets a file name guessed from the URI, e.g. target /music and a URI
        // ending in /track.mp3 give /music/track.mp3.
        if (targetFile.isDirectory())
        {
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            // This exception is not an IOException, so the handler below does not catch it and no
            // ERROR broadcast is sent for it.
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, fileName);
        }

        // No network access and no DOWNLOADING broadcast happen here, yet onHandleIntent still
        // reports the file as DOWNLOADED.
        if (!overwriteExisting && targetFile.exists())
            return targetFile;

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock downloadLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");

        try
        {
            if (downloadLock != null)
            {
                // Without reference counting, a single release frees the lock however often
                // acquire ran.
                downloadLock.setReferenceCounted(false);
                try
                {
                    downloadLock.acquire();
                }
                catch (UnsupportedOperationException ex)
                {
                    // A lock that cannot be acquired is only logged, and the download goes ahead
                    // without it.
                    ex.printStackTrace();
                }
            }

            String targetFilePath = targetFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras are copied first, so the keys put after them override any values of
            // the same name.
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", sourceUri);
            broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TO_PATH", targetFilePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The tracker is stored in the field before the fetch starts, so cancels that arrive
            // during the fetch can reach it.
            progressTracker = new ProgressTracker(sourceUri, new Intent(originalIntent));
            ChunkedFetcher.fetch(sourceUri, targetFile, acceptHeader, unacceptableMimeTypes, progressTracker);
            return targetFile;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // The error is broadcast here, so onHandleIntent sends nothing more for this null
            // result.
            broadcastError(sourceUri, ex.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            // The isHeld check skips release when acquire failed.
            if (downloadLock != null && downloadLock.isHeld())
                downloadLock.release();
        }
    }

    private void broadcastCancelled(String sourceUri, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", sourceUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String sourceUri, String message, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Setting the tracker's flag as well makes its onProgress return true and stop sending
        // PROGRESS broadcasts for a fetch still running.
        cancelled = true;
        if (progressTracker != null)
            progressTracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; each download starts uncancelled.
        if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        cancelled = false;
        // onStartCommand compares cancel requests against these two fields, so they are set before
        // the fetch begins.
        sourceUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TIMESTAMP", 0L);
        String targetPath = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting stays on unless the request turns it off.
        boolean overwriteExisting = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.OVERWRITE", true);

        if (sourceUri == null || targetPath == null)
        {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes,
                overwriteExisting, intent);

        // Cancellation is checked before the result, so a download cancelled mid-fetch reports
        // CANCELLED even when a file came back. A null result without a cancel sends nothing
        // further.
        if (cancelled)
        {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        if (downloadedFile != null)
            broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null
                    && action.equals("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.action.CANCEL"))
            {
                String cancelUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TIMESTAMP", 0L);
                // With a running timestamp of 1000, cancels stamped 0, 1000 or 1500 qualify and
                // one stamped 900 is ignored; a running timestamp of 0 accepts any cancel.
                boolean timestampValid = (cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp);
                // && binds tighter than ||, so a null URI cancels whatever is running. Otherwise
                // the URI must be non-empty, equal the current sourceUri and pass the timestamp
                // check.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(sourceUri) && timestampValid)
                {
                    cancelled = true;
                    if (progressTracker != null)
                        progressTracker.cancelled = true;
                }
            }
        }
        // Cancel intents are also passed on and queued, so the service stops only after the
        // downloads queued before them; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String sourceUri, String targetPath, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports the total last given to the tracker through setTotalBytes, which is 0 if none was
     * given.
     */
    private void broadcastProgress(String sourceUri, long progress, long total, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PROGRESS_BYTES", progress);
        broadcastIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns fetcher callbacks into PROGRESS broadcasts and carries the cancel flag for one
     * download.
     */
    private final class ProgressTracker implements ChunkedFetcher.ProgressListener
    {
        private long totalBytes;
        private String sourceUri;
        private Intent requestIntent;
        /**
         * Written on the main thread by onStartCommand and onDestroy, and read on the worker
         * thread in onProgress.
         */
        volatile boolean cancelled;

        ProgressTracker(String sourceUri, Intent requestIntent)
        {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
                broadcastProgress(sourceUri, progressBytes, totalBytes, requestIntent);
            // Hands the flag back to the caller, and no PROGRESS broadcast is sent once it is set.
            return cancelled;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int computeBufferSize()
        {
            // A 100 MiB total gives 5 MiB. A 10 MiB total gives 512 KiB, so the 2 MiB floor
            // applies, as it also does while the total is 0. Above about 40 GiB the int cast
            // saturates at Integer.MAX_VALUE.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }
}
