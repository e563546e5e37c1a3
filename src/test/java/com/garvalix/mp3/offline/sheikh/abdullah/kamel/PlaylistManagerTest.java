/*
 * Checks the four playlist manager services by starting each with LOAD, EXPAND, SAVE or CANCEL
 * intents, as its screen does, and waiting for the local broadcasts it answers with. The Manager
 * table holds, for each manager, its name, service class, static setter and getter of the handed
 * playlist, and four resource arrays. Most tests repeat the same steps for every row. send()
 * clears the received list, starts the command and then polls with await(), which idles the main
 * looper until a matching broadcast arrives, because the managers' work finishes off the main
 * thread. Each manager's last status is read back from its shared preferences.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The package name; actions and extras build on it, and AudioServiceTest reuses it and EXTRA.
     */
    static final String K = "com.garvalix.mp3.offline.sheikh.abdullah.kamel";
    /**
     * Extras share one prefix for all managers, while actions carry the manager's name (see
     * prefix()).
     */
    static final String EXTRA = K + ".PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 86400000L;

    /** One of the four managers, as its screen drives it. */
    static final class Manager
    {
        final String name;
        final Class<? extends Service> type;
        /**
         * Static setter and getter of the playlist handed to the manager; for two managers they
         * are named setLoadedPlaylist and getLoadedPlaylist.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        /**
         * Resource ids in the order files, titles, descriptions, types; expandIntent() reads them
         * by those positions.
         */
        final int[] arrays;

        Manager(String name, Class<? extends Service> type, Consumer<Playlist> set, Supplier<Playlist> get, int... arrays)
        {
            this.name = name;
            this.type = type;
            this.set = set;
            this.get = get;
            this.arrays = arrays;
        }

        String prefix()
        {
            // For example
            // "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.".
            return K + "." + name + ".PlaylistManager.";
        }

        String file()
        {
            return name + "_playlist.json";
        }

        String id()
        {
            // substring(5) drops "Audio", so Audio448951 gives
            // "Audio448951/playlist_875064_391844_448951".
            return name + "/playlist_875064_391844_" + name.substring(5);
        }

        Intent intent(String action)
        {
            // Every intent names the manager class explicitly and carries the file name the
            // manager reads or writes.
            return new Intent(prefix() + "action." + action, null, RuntimeEnvironment.getApplication(), type)
                .putExtra(EXTRA + "FILENAME", file());
        }

        Intent expandIntent()
        {
            // SAVE_AFTER_EXPANDING makes the manager send PLAYLIST_SAVED after PLAYLIST_EXPANDED,
            // which is the broadcast the expand tests wait for.
            return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        /** The track-less list a screen hands over before EXPAND, or one with a track. */
        Playlist list(String... assets)
        {
            // With no assets, the list has only its id. Each given asset adds one track titled "t"
            // with type "asset".
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
            builder.id = id();
            for (String asset : assets)
            {
                builder.addTracks(new String[] {asset}, new String[] {"t"}, new String[] {"d"}, new String[] {"asset"});
            }
            return builder.build();
        }

        PlaylistStatus status()
        {
            // If no STATUS was stored, valueOf gets null and the test fails with a
            // NullPointerException.
            String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(K + "." + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
            return PlaylistStatus.valueOf(stored);
        }
    }

    /**
     * The order matters: the expand test matches expected tracks by position, and single-manager
     * tests pick entries 0 and 3.
     */
    static final Manager[] MANAGERS = {
        new Manager("Audio448951", Audio448951_PlaylistManager.class, Audio448951_PlaylistManager::setPlaylist,
            Audio448951_PlaylistManager::getPlaylist, R.array.Audio448951_track_files, R.array.Audio448951_track_titles,
            R.array.Audio448951_track_descriptions, R.array.Audio448951_track_types),
        new Manager("Audio452827", Audio452827_PlaylistManager.class, Audio452827_PlaylistManager::setLoadedPlaylist,
            Audio452827_PlaylistManager::getLoadedPlaylist, R.array.Audio452827_track_files, R.array.Audio452827_track_titles,
            R.array.Audio452827_track_descriptions, R.array.Audio452827_track_types),
        new Manager("Audio452837", Audio452837_PlaylistManager.class, Audio452837_PlaylistManager::setPlaylist,
            Audio452837_PlaylistManager::getPlaylist, R.array.Audio452837_track_files, R.array.Audio452837_track_titles,
            R.array.Audio452837_track_descriptions, R.array.Audio452837_track_types),
        new Manager("Audio455858", Audio455858_PlaylistManager.class, Audio455858_PlaylistManager::setLoadedPlaylist,
            Audio455858_PlaylistManager::getLoadedPlaylist, R.array.Audio455858_track_files, R.array.Audio455858_track_titles,
            R.array.Audio455858_track_descriptions, R.array.Audio455858_track_types),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Created for every test but started only by the expand test, whose feed requests it answers
     * from stubs/content.
     */
    private final ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT, new File("stubs/content"));
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A single filter takes all five broadcasts from each of the four managers, so 20 actions.
        for (Manager m : MANAGERS)
        {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            {
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /** Idles the main looper until a broadcast ending in suffix has arrived, and returns it. */
    static Intent await(List<Intent> received, String suffix)
    {
        // Each pass idles the main looper to deliver broadcasts posted from worker threads. It
        // then scans everything received so far and returns the first match, giving up after 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
            {
                if (intent.getAction().endsWith(suffix))
                {
                    return intent;
                }
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // The method declares no checked exceptions, so an interrupt becomes a test
                // failure.
                throw new AssertionError(e);
            }
        }
        fail("No broadcast " + suffix + " in " + received);
        // fail always throws; this return only satisfies the compiler.
        return null;
    }

    /** Starts the intent on the manager and waits for the broadcast ending in suffix. */
    private Intent send(ServiceController<? extends Service> manager, Intent intent, String suffix)
    {
        // Clearing first keeps a broadcast from an earlier step from satisfying this wait.
        received.clear();
        manager.withIntent(intent).startCommand(0, ++startId);
        return await(received, suffix);
    }

    private String tracks(Playlist p)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < p.size(); i++)
        {
            AudioItem item = p.getItem(i);
            // One line per track, as "url TYPE title", for example "track1.ogg ASSET Recitation
            // one".
            text.append(item.url).append(' ').append(item.type).append(' ').append(item.title).append('\n');
        }
        return text.toString();
    }

    @Test
    public void loadTakesAFreshFileAndTellsAStaleOrMissingOne() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            ServiceController<? extends Service> manager = Robolectric.buildService(m.type).create();
            File file = new File(app.getFilesDir(), m.file());
            // Writes a one-track list as the manager's file before each LOAD.
            new Playlist.PlaylistLoader(m.list("track1.ogg")).save(app, m.file());

            Intent loaded = send(manager, m.intent("LOAD"), "PLAYLIST_LOADED");
            assertEquals(m.id(), loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("track1.ogg", m.get.get().getUri(0));
            // The loaded list's folder is set to the manager's name.
            assertEquals(m.name, m.get.get().folder);
            assertEquals(PlaylistStatus.FRESH, m.status());

            // setLastModified reports whether the time was changed. Setting it two days back makes
            // the next default LOAD refuse the file as STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
            assertEquals("STALE", send(manager, m.intent("LOAD"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, m.status());
            // A max age of 0 (the reload after a download) takes the file however old it is.
            send(manager, m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED");

            // A file that holds no playlist is an error, and the manager is no longer loading.
            Files.write(file.toPath(), "{}".getBytes());
            assertEquals("ERROR_LOADING", send(manager, m.intent("LOAD"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status());

            // With no file, LOAD answers NOT_FOUND.
            assertTrue(file.delete());
            assertEquals("NOT_FOUND", send(manager, m.intent("LOAD"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status());
        }
    }

    @Test
    public void expandBuildsTheArraysTracksWithTheFeedsEpisodesAndSavesThem() throws Exception
    {
        server.start();
        String feedList = "http://localhost:8733/podcast/episode1.ogg REMOTE Episode one\n"
            + "http://localhost:8733/podcast/episode2.ogg REMOTE Episode two\n"
            + "http://localhost:8733/stream/live STREAM Live radio\n";
        String[] expected = {
            "track1.ogg ASSET Recitation one\ntrack2.ogg ASSET Recitation two\n",
            "track1.ogg ASSET Recitation three\ntrack2.ogg ASSET Recitation four\n",
            "track1.ogg ASSET Recitation five\ntrack2.ogg ASSET Recitation six\n"
                + "http://localhost:8733/audio/remote1.ogg REMOTE Remote recitation\n",
            feedList};
        // The player service, playing the list being expanded, takes the expanded one.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (int i = 0; i < MANAGERS.length; i++)
        {
            Manager m = MANAGERS[i];
            ServiceController<? extends Service> manager = Robolectric.buildService(m.type).create();
            // The file is deleted so that what is read back afterwards can only come from this
            // expand.
            new File(app.getFilesDir(), m.file()).delete();
            // The empty list with only an id is what a screen hands over before EXPAND.
            m.set.accept(m.list());
            player.get().setPlaylist(m.get.get());

            send(manager, m.expandIntent(), "PLAYLIST_SAVED");
            // The wait returned PLAYLIST_SAVED, and EXPANDED arrived before it, so it sits at
            // index 0.
            Intent expanded = received.get(0);
            assertEquals(m.prefix() + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            assertEquals(m.id(), expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The first three managers build their tracks from resource arrays; the fourth takes
            // its episodes from the feed the server answers with.
            assertEquals(expected[i], tracks(m.get.get()));
            assertEquals(expected[i], tracks(player.get().getPlaylist()));
            assertEquals(PlaylistStatus.SAVED, m.status());

            // Reads the saved file back to check that the same tracks and folder were written.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, m.file());
            Playlist saved = loader.createPlaylist(app);
            assertEquals(expected[i], tracks(saved));
            assertEquals(m.name, saved.folder);
        }
        player.destroy();
    }

    @Test
    public void saveWritesTheHandedListAndCancelStopsTheInstancesWork() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            ServiceController<? extends Service> manager = Robolectric.buildService(m.type).create();
            // SAVE writes the list held by the static setter, not one carried in the intent.
            m.set.accept(m.list("track2.ogg"));
            send(manager, m.intent("SAVE"), "PLAYLIST_SAVED");
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, m.file());
            assertEquals("track2.ogg", loader.createPlaylist(app).getUri(0));

            // With no list handed over, SAVE answers with an ERROR broadcast carrying
            // ERROR_SAVING.
            m.set.accept(null);
            assertEquals("ERROR_SAVING", send(manager, m.intent("SAVE"), "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

            // CANCEL makes the manager stop itself. That same instance then answers a later LOAD
            // with CANCELLED_LOADING, so the cancel stays in effect for it.
            manager.withIntent(m.intent("CANCEL")).startCommand(0, ++startId);
            assertTrue(shadowOf(manager.get()).isStoppedBySelf());
            assertEquals("CANCELLED_LOADING", send(manager, m.intent("LOAD"), "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aCancelledSaveLeavesTheSavedFileAsItWas() throws Exception
    {
        Manager m = MANAGERS[0];
        new Playlist.PlaylistLoader(m.list("track1.ogg")).save(app, m.file());
        File file = new File(app.getFilesDir(), m.file());
        byte[] saved = Files.readAllBytes(file.toPath());
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(m.list("track2.ogg"));
        // In CANCEL mode, save throws InterruptedIOException, and the file must keep the bytes
        // written before.
        saver.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
        try
        {
            saver.save(app, m.file());
            fail("a cancelled save went on");
        }
        catch (InterruptedIOException expected)
        {
            assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void cancelCutsOffAnExpandWaitingForItsFeed() throws Exception
    {
        // Entry 3 is the manager whose EXPAND fetches a feed over the network.
        Manager m = MANAGERS[3];
        // This socket takes the content server's port, accepts the feed request and never answers,
        // so the expand hangs. The 10 s accept timeout keeps the test from hanging if no request
        // comes.
        try (ServerSocket silent = new ServerSocket(ContentServer.DEFAULT_PORT, 5, InetAddress.getByName("localhost")))
        {
            silent.setSoTimeout(10000);
            ServiceController<? extends Service> manager = Robolectric.buildService(m.type).create();
            m.set.accept(m.list());
            received.clear();
            manager.withIntent(m.expandIntent()).startCommand(0, ++startId);
            try (Socket fetching = silent.accept())
            {
                assertNotNull(fetching);
                long start = System.currentTimeMillis();
                manager.withIntent(m.intent("CANCEL")).startCommand(0, ++startId);
                // A cancel during the fetch must produce a single ERROR with CANCELLED_EXPANDING
                // and no EXPANDED or SAVED broadcast, within 5 s.
                Intent error = await(received, "broadcast.ERROR");
                assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
                assertEquals(1, received.size());
                assertTrue(System.currentTimeMillis() - start < 5000);
            }
        }
    }
}
