package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist list(String id, int tracks)
    {
        String[] files = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++)
        {
            files[i] = "track" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, "Title").addTracks(files, files, files, types).build();
    }

    @Test
    public void repeatModesDecideWhereTheCursorGoes()
    {
        Playlist p = list("A/list", 3);
        p.advance(Playlist.AdvanceTrigger.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceTrigger.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceTrigger.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceTrigger.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndPlaysEachOnce()
    {
        Playlist p = list("A/list", 6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(4);
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        for (int i = 0; i < 5; i++)
        {
            p.advance(Playlist.AdvanceTrigger.MANUAL);
            played.add(p.getCurrentIndex());
        }
        assertEquals(6, played.size());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(4, p.getCurrentIndex());
        p.previous();
        p.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(4, p.getCurrentIndex());

        Playlist x = list("A/list", 3), y = list("A/list", 3);
        x.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        y.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        x.shuffle();
        assertTrue(x.hasSameOrder(x));
        assertFalse(y.hasSameOrder(x));
        for (int tries = 0; tries < 100 && !y.hasSameOrder(x); tries++)
        {
            y.shuffle();
        }
        assertTrue(y.hasSameOrder(x));
        y.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertFalse(y.hasSameOrder(x));
    }

    @Test
    public void sameListChecksAndLookups()
    {
        Playlist a = list("A/list", 3), reloaded = list("A/list", 2), other = list("B/list", 3);
        assertTrue(a.matches(reloaded));
        assertFalse(a.matches(other));
        assertFalse(a.matches(null));
        assertTrue(a.isIdentical(a));
        assertFalse(a.isIdentical(reloaded));

        assertNull(a.getItem(-1));
        assertNull(a.getItem(3));
        assertNull(a.getUri(3));
        assertFalse(a.isValidIndex(-1));
        a.setCurrentIndex(7);
        assertEquals(-1, a.getCurrentIndex());
        assertNull(a.getCurrentItem());
        assertEquals(1, a.indexOf(other.getItem(1)));
        assertEquals(2, a.indexOfUri("track2.ogg"));
        assertEquals(-1, a.indexOfUri("none.ogg"));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, a.getItem(0)));

        Parcel parcel = Parcel.obtain();
        a.getItem(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(a.getItem(1)));
        assertEquals(AudioItem.TrackType.ASSET, copy.type);
    }

    @Test
    public void theArraysGiveTheTrackTypesAndOnlyAFeedMakesAListExpandable()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio452837/playlist_875064_391844_452837";
        Playlist p = builder.fromResources(app, R.array.Audio452837_track_files, R.array.Audio452837_track_titles,
            R.array.Audio452837_track_descriptions, R.array.Audio452837_track_types).build();
        assertEquals("Audio452837", p.folder);
        assertEquals(3, p.size());
        assertTrue(p.getItem(0).isAsset() && !p.getItem(0).hasShareableUri() && !p.getItem(0).isCacheable());
        assertTrue(p.getItem(2).isCacheable() && p.getItem(2).hasShareableUri() && !p.getItem(2).type.isLiveStream());

        assertFalse(Playlist.isExpandable(app, R.array.Audio448951_track_types, R.array.Audio448951_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio452827_track_types, R.array.Audio452827_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio452837_track_types, R.array.Audio452837_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio455858_track_types, R.array.Audio455858_track_files));
    }

    @Test
    public void cancelEndsABuildWaitingForItsFeed() throws Exception
    {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("localhost")))
        {
            silent.setSoTimeout(10000);
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("F/list", "Feed");
            final String url = "http://localhost:" + silent.getLocalPort() + "/feed.xml";
            Thread worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    builder.addTracks(new String[] {url}, new String[] {"Feed"}, new String[] {"d"}, new String[] {"feed"});
                }
            });
            worker.start();
            try (Socket fetching = silent.accept())
            {
                assertTrue(builder.isRunning());
                builder.cancel();
                worker.join(2000);
                assertFalse(worker.isAlive());
                assertTrue(builder.isCancelled());
                assertNull(builder.build());
            }
        }
    }

    @Test
    public void loaderStopsWhenCancelledAndTellsAMissingOrForeignFile() throws Exception
    {
        Playlist p = list("A/list", 2);
        new Playlist.PlaylistLoader(p).save(app, "a.json");
        File file = new File(app.getFilesDir(), "a.json");
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list("B/list", 1));
        saver.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
        try
        {
            saver.save(app, "a.json");
            fail("a cancelled save went on");
        }
        catch (InterruptedIOException expected)
        {
            assertEquals(saved, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
        loader.load(app, "a.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));

        try
        {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail("a missing file loaded");
        }
        catch (FileNotFoundException expected)
        {
        }

        Files.write(file.toPath(), "{\"name\":\"not a playlist\"}".getBytes("UTF-8"));
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "a.json");
        assertTrue(loader.hasFailed());
        assertEquals(file.lastModified(), loader.lastModified);
    }
}
