/*
 * Tests AudioCacheService under Robolectric against a ContentServer that serves the files under
 * stubs/content, checking the cache items, files, notifications and broadcasts that downloads,
 * cancels, deletes and cache saves leave behind. setUp marks storage mounted, starts the server
 * and registers a recorder for the AudioCache broadcast actions. The tests start services with
 * intents. pump() drains Robolectric's started-service queue into one ServiceController per class.
 * waitFor() alternates pump() with idling the main looper until a condition holds or ten seconds
 * pass. tearDown destroys the services, unregisters every receiver, stops the server and clears
 * each cache name the tests register, so no cache state passes from one test to the next.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService with FileDownloader and the cache file services, started by intents as the
 * app starts them; pump() plays the system's part of running every service started on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Path under the content server that maps to stubs/content/audio/remote1.ogg; the first test
     * compares the cached bytes with that file.
     */
    private static final String REMOTE = "http://localhost:8733/audio/remote1.ogg";
    /**
     * Ends with a dot, so broadcast actions are built as PKG + "AudioCache.broadcast." + name, and
     * actions() strips the same prefix back off.
     */
    private static final String PKG = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so a second start of a live service reaches the same instance
     * instead of creating another; stopServices() destroys and empties it.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every recorded broadcast in arrival order; tests clear it when they only want to inspect
     * what follows.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    /**
     * Holds every receiver passed to listen(), including ones a test adds, so tearDown can
     * unregister all of them.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private ContentServer server;
    /**
     * Incremented before each startCommand, so the first start in a test gets id 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        // Set before any service starts, so code that checks the external storage state finds it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new ContentServer(ContentServer.DEFAULT_PORT, new File("stubs/content"));
        server.start();
        List<String> actions = new ArrayList<>();
        // Only the nine AudioCache actions are recorded; FileDownloader's PROGRESS broadcast is
        // not among them and is heard by a separate receiver in the first test.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADING", "DELETED",
                "STATUS_CHANGE", "ERROR", "SAVED", "CANCELLED", "LOADED"})
            actions.add(PKG + "AudioCache.broadcast." + action);
        listen(recorder, actions);
    }

    private void listen(BroadcastReceiver receiver, List<String> actions)
    {
        IntentFilter filter = new IntentFilter();
        actions.forEach(filter::addAction);
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    @After
    public void tearDown()
    {
        // Services are destroyed first, while the receivers and the server are still in place, and
        // only then are those removed.
        stopServices();
        receivers.forEach(LocalBroadcastManager.getInstance(app)::unregisterReceiver);
        server.stop();
        // registerCache is called statically, so a registration would outlive the test instance;
        // passing null for every name used here resets each one.
        for (String name : new String[] {"audio_cache.dat", "saved.dat", "Audio448951_cache.dat", "first.dat", "other.dat"})
            AudioCacheService.registerCache(name, null);
    }

    /** Runs each service started since the last call, one instance per service while it lives. */
    private void pump() throws Exception
    {
        // getNextStartedService removes intents in start order, and a service started during
        // startCommand is queued and run in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null)
            {
                // The service class is loaded by the component name in the intent and created with
                // that first intent.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // Every later start is delivered to the existing controller with its own intent and a
            // fresh start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void stopServices()
    {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }

    private void waitFor(BooleanSupplier condition) throws Exception
    {
        // Ten-second deadline with 10 ms sleeps; pump() runs before the looper idles, so results
        // that services post back to the main thread are handled before the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        // The message lists the broadcasts recorded so far, which shows how far the service got.
        fail("timed out; broadcasts: " + actions());
    }

    private AudioCacheService start(String action, String extra, String value) throws Exception
    {
        // The caller's extra is the only one added; pump() runs the start, after which the
        // AudioCacheService controller is in running.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
        pump();
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /** The service's broadcasts so far, as "ACTION" or "STATUS_CHANGE STATE". */
    private List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
        {
            String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            // Safe to cut here because the recorder only listens to actions that begin with this
            // prefix.
            String action = intent.getAction().substring((PKG + "AudioCache.broadcast.").length());
            // For example, a STATUS_CHANGE broadcast with status QUEUED becomes "STATUS_CHANGE
            // QUEUED"; any other action stays bare.
            actions.add(status == null ? action : action + " " + status);
        }
        return actions;
    }

    private AudioCacheService download(String uri) throws Exception
    {
        AudioCacheService service = start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // received is not cleared here, so a DOWNLOADED recorded earlier in the same test would
        // end the wait at once.
        waitFor(() -> actions().contains("DOWNLOADED"));
        return service;
    }

    @Test
    public void downloadLeavesTheFileInTheCacheWithProgressBroadcastsAndAutoplay() throws Exception
    {
        // Starting with a null filename gives the test the service instance before any download is
        // queued.
        AudioCacheService service = start(AudioCacheService.ACTION_START, AudioCacheService.EXTRA_FILENAME, null);
        // after the service's own receiver: the notification as the service left it
        List<Integer> progress = new ArrayList<>();
        listen(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reads the download notification each time FileDownloader reports progress and
                // records its progress and maximum as a pair.
                Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, Arrays.asList(PKG + "FileDownloader.broadcast.PROGRESS"));
        // The test later looks for a broadcast with this action among those the app sent, which
        // shows the autoplay intent was fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, REMOTE)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        waitFor(() -> actions().contains("DOWNLOADED"));

        CacheItem item = service.getItem(REMOTE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(service.isItemCached(REMOTE));
        File file = new File(service.getItemPath(item.fileName));
        // The cached file sits directly in the folder that the empty cache map reports.
        assertEquals(new File(AudioCacheMap.EMPTY_CACHE.getFolderPath()), file.getParentFile());
        byte[] original = Files.readAllBytes(new File("stubs/content/audio/remote1.ogg").toPath());
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        // distinct() collapses repeated broadcasts while keeping first-seen order, so several
        // DOWNLOADING progress updates count as one entry.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), actions().stream().distinct().collect(Collectors.toList()));
        // Exactly two entries means one PROGRESS broadcast reached the receiver, with progress and
        // maximum both equal to the file length, e.g. [n, n] for an n-byte file.
        assertEquals(Arrays.asList(original.length, original.length), progress);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        // asked again, the cached track is answered without a new download
        received.clear();
        // A request for a track that is already cached must produce only the READY status and
        // ALREADY_IN_CACHE, with no queueing or download states.
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, REMOTE);
        waitFor(() -> actions().contains("ALREADY_IN_CACHE"));
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), actions());
        assertTrue(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception
    {
        // Served from stubs/content/website/index.html, so the answer is an HTML page rather than
        // audio.
        String page = "http://localhost:8733/website/index.html";
        AudioCacheService service = start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, page);
        waitFor(() -> actions().contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        // The last broadcast is the error, and its message names the refused content type.
        assertTrue(received.get(received.size() - 1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // The cache folder is left empty, so no file, partial or complete, remains from the
        // refused answer.
        assertEquals(0, new File(AudioCacheMap.EMPTY_CACHE.getFolderPath()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndCountsItOnce() throws Exception
    {
        // a server that holds each answer until the test lets it go
        Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
        // One entry per request, the path and its Accept header, so the test can wait for each
        // request and check the header in a single poll.
        BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the real one is read back for base.
        HttpServer held = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        held.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler creates one latch per path on the first request for it, so the test only
            // calls gates.get for a path after arrived has shown that request.
            gates.putIfAbsent(path, new CountDownLatch(1));
            arrived.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            try
            {
                // The handler thread blocks here until the test counts the latch down; an
                // interrupt keeps the flag set and still sends the answer.
                gates.get(path).await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Paths starting with /gone answer 404 and all others 200; each sends 1000 zero bytes
            // labelled audio/ogg.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        // Without an executor, handlers run on the server's dispatcher thread, so one held answer
        // would stall every later request.
        held.setExecutor(Executors.newCachedThreadPool());
        held.start();
        String base = "http://localhost:" + held.getAddress().getPort();
        try
        {
            AudioCacheService service = start(AudioCacheService.ACTION_START, AudioCacheService.EXTRA_FILENAME, null);
            // Selects a named cache file before any download; tearDown clears this registration.
            service.setCurrentFile("first.dat");
            start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "/a.ogg");
            assertEquals("/a.ogg audio/*", arrived.poll(10, TimeUnit.SECONDS));
            // The target path is read while the item still exists, so the cancel check can look
            // for it and its .part file afterwards.
            String target = service.getItemPath(service.getItem(base + "/a.ogg").fileName);

            // a second download waits behind the first, and still runs once the first is cancelled
            start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "/b.ogg");
            service.cancelDownload(base + "/a.ogg");
            pump();
            // The downloader must stay alive after the cancel because the second download is still
            // waiting behind it.
            assertFalse(shadowOf(running.get(FileDownloader.class.getName()).get()).isStoppedBySelf());
            gates.get("/a.ogg").countDown();
            // The second request only arrives once the held first answer is released, which shows
            // the queued download starts after the cancelled one ends.
            assertEquals("/b.ogg audio/*", arrived.poll(10, TimeUnit.SECONDS));
            // Idling the main looper delivers the cancel results before the item state and files
            // are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(base + "/a.ogg").state);
            assertFalse(new File(target).exists() || new File(target + ".part").exists());
            // The service stays in the foreground while the second download is still pending.
            assertFalse(shadowOf(service).isForegroundStopped());

            gates.get("/b.ogg").countDown();
            waitFor(() -> actions().contains("DOWNLOADED"));
            assertTrue(shadowOf(service).isForegroundStopped());

            // a download that fails after a switch to another cache file still ends
            start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "/gone.ogg");
            assertEquals("/gone.ogg audio/*", arrived.poll(10, TimeUnit.SECONDS));
            // Switches the cache file while the 404 answer is still held, so the failure arrives
            // after the switch.
            service.setCurrentFile("other.dat");
            gates.get("/gone.ogg").countDown();
            waitFor(() -> shadowOf(service).isForegroundStopped());
        }
        finally
        {
            // Releases every held handler thread, even after a failed assertion, before the server
            // stops with no delay.
            for (CountDownLatch gate : gates.values())
                gate.countDown();
            held.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        AudioCacheService service = download(REMOTE);
        File file = new File(service.getItemPath(service.getItem(REMOTE).fileName));
        assertTrue(file.exists());
        received.clear();
        // Deletion is requested with the same remote URI that was downloaded, not with the file
        // path.
        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, REMOTE);
        waitFor(() -> actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(REMOTE));
        // The record stays in the map after deletion, set back to READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, service.getItem(REMOTE).state);
        // The last broadcast carries the absolute path of the deleted file.
        assertEquals(file.getAbsolutePath(), received.get(received.size() - 1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void saveThenLoadGivesTheSameRecords() throws Exception
    {
        AudioCacheService service = start(AudioCacheService.ACTION_START, AudioCacheService.EXTRA_FILENAME, null);
        // The saved record combines a non-default state, the saved flag and a progress of 42, so a
        // round trip that drops any field fails one of the checks below.
        service.setItemStatus("http://a", CacheItem.CacheState.DOWNLOADED);
        service.setItemSaved("http://a", true);
        service.updateProgress("http://a", 42);
        service.setItemStatus("http://b", CacheItem.CacheState.QUEUED);
        // Saving writes to the app's private files folder, which is where getFileStreamPath looks.
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
        waitFor(() -> actions().contains("SAVED"));
        assertTrue(app.getFileStreamPath("saved.dat").exists());

        // Clearing the registration makes the load read the file back instead of finding the map
        // already registered under that name.
        AudioCacheService.registerCache("saved.dat", null);
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
        // The loaded map only becomes visible through getCache once it is registered, so the test
        // waits for that.
        waitFor(() -> AudioCacheService.getCache("saved.dat") != null);
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItem("http://a").state);
        assertTrue(loaded.getItem("http://a").saved);
        assertEquals(42, loaded.getItem("http://a").progress);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getItem("http://b").state);
    }
}
