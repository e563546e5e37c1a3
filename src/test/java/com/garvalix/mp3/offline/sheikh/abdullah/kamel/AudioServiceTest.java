/*
 * Drives the player service under Robolectric by starting it with action intents, as the screens
 * do, and recording each local broadcast it sends as a short string such as "STATE_CHANGED
 * Playing". start() registers the receiver, creates the service and binds to it to get the running
 * instance, so each test can call its methods and compare broadcasts. send() starts the service
 * with one action and idles the main looper so the broadcasts arrive. trackEnds() advances the
 * clock by one track's length so the current track completes. Each helper clears the event list
 * first, so it returns only the broadcasts from its own step.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * The package prefix for every action and extra name, shared with the manager tests.
     */
    private static final String K = PlaylistManagerTest.K;
    /**
     * The media info provider reports this length in milliseconds for every source, and
     * trackEnds() idles for exactly this long, so each call finishes one track.
     */
    private static final int DURATION = 1000;
    /**
     * The third track's address; the last part of the first test makes loading it throw.
     */
    private static final String REMOTE = "http://localhost:8733/audio/remote1.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver while a helper idles it.
     */
    private final List<String> events = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Keeps only the text after the last dot, so an action ending in
            // ".broadcast.STATE_CHANGED" is recorded as "STATE_CHANGED".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String state = intent.getStringExtra(K + ".extra.STATE");
            String text = intent.getStringExtra(K + ".extra.NOW_PLAYING_TEXT");
            String error = intent.getStringExtra(K + ".extra.ERROR_MESSAGE");
            // Appends only the first extra present, checked in the order state, text, error. A
            // broadcast with no extras, such as TRACK_CHANGED, is recorded by name alone.
            events.add(action + (state != null ? " " + state : text != null ? " " + text : error != null ? " " + error : ""));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void start()
    {
        // Every source gets a duration of DURATION and no preparation delay, so preparing finishes
        // on the next idle of the main looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers the four broadcasts the service sends under K + ".broadcast.".
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(K + ".broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created here; each start command comes later through send().
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(K + ".audio.action.START", null, app, AudioService.class).putExtra(K + ".extra.PLAYER_TYPE", 0);
        // The binder exposes the service instance, so the tests call setPlaylist, getPlayAction
        // and the rest directly.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).service.get();
    }

    @After
    public void stop()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /** The list Audio452837 builds from its arrays: two assets and a remote file. */
    private Playlist playlist()
    {
        // The id has the form the manager tests build for this name:
        // "Audio452837/playlist_875064_391844_" + "452837".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio452837/playlist_875064_391844_452837";
        return builder.fromResources(app, R.array.Audio452837_track_files, R.array.Audio452837_track_titles,
            R.array.Audio452837_track_descriptions, R.array.Audio452837_track_types).build();
    }

    /** Sends the action as the screens do, lets the main looper run, and returns the events. */
    private List<String> send(String action, int index)
    {
        events.clear();
        // An index of -1 is passed for actions that keep the current track, such as pause, next
        // and previous.
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(K + ".extra.TRACK_INDEX", index);
        // Each start gets a new start id, as successive starts do on a device.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling delivers the posted work, such as completed preparation and local broadcasts,
        // before the events are copied.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<String>(events);
    }

    private List<String> trackEnds()
    {
        events.clear();
        // Moving the clock forward by DURATION makes the shadow player reach the end of the
        // current track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        return new ArrayList<String>(events);
    }

    private static List<String> list(String... events)
    {
        return java.util.Arrays.asList(events);
    }

    @Test
    public void playsAPlaylistThroughTheActionsAndBroadcastsItsStates()
    {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // Index 0 of the Audio452837 arrays is "Recitation five". A fresh track sends
        // TRACK_CHANGED, then its text, then Preparing, then Playing.
        assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Recitation five", "STATE_CHANGED Preparing",
            "STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
        assertEquals(DURATION, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Pausing sends a single state change, and the playlist's playerState follows it.
        assertEquals(list("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // Resuming the same track skips TRACK_CHANGED and Preparing.
        assertEquals(list("STATE_CHANGED Playing"), send(service.getPlayAction(), -1));
        assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Recitation six", "STATE_CHANGED Preparing",
            "STATE_CHANGED Playing"), send(service.getNextAction(), -1));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // The first end moves from track 0 to track 1. The second end moves on to the remote track
        // at index 2, which counts as streaming.
        trackEnds();
        assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Remote recitation", "STATE_CHANGED Preparing",
            "STATE_CHANGED Playing"), trackEnds());
        assertTrue(service.isStreaming());
        // Ending the last track with the default repeat mode stops playback, clears the text,
        // leaves the foreground and drops the track.
        assertEquals(list("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), trackEnds());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasTrack());

        // Setting this data source now throws IOException, so playing index 2 reports Stopped,
        // then "No track", then an error naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Remote recitation", "STATE_CHANGED Stopped",
            "NOW_PLAYING_TEXT_CHANGED No track", "ERROR Unable to play Remote recitation"), send(service.getPlayAction(), 2));
    }

    @Test
    public void trackEndsFollowTheRepeatModeAndNextFollowsTheShuffleOrder()
    {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // With ONE_TRACK, the end of track 1 replays it: no TRACK_CHANGED is sent, and the index
        // stays at 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        assertEquals(list("NOW_PLAYING_TEXT_CHANGED Recitation six", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"),
            trackEnds());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track (index 2) wraps to index 0 and keeps playing.
        send(service.getPlayAction(), 2);
        trackEnds();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffle mode and order are set on the lists directly rather than through an action.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<String> played = new HashSet<String>();
        // The loop records the current url, then moves on, three times. It must meet three
        // distinct tracks and, after wrapping, end back at index 0.
        for (int i = 0; i < 3; i++)
        {
            played.add(service.getCurrentItem().url);
            send(service.getNextAction(), -1);
        }
        assertEquals(3, played.size());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void playOfAnotherListLoadsItThroughItsManagerAndThenPlays() throws Exception
    {
        Playlist saved = playlist();
        new Playlist.PlaylistLoader(saved).save(app, "Audio452837_playlist.json");
        Intent load = new Intent(K + ".Audio452837.PlaylistManager.action.LOAD", null, app, Audio452837_PlaylistManager.class)
            .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio452837_playlist.json")
            .putExtra(PlaylistManagerTest.EXTRA + "MAX_AGE_MILLISECS", 0L);
        // The service does not hold this playlist id. The intent carries what it needs to show the
        // title and to ask the list's manager to load the file, via a pending LOAD intent.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra(K + ".extra.TRACK_INDEX", 1).putExtra(K + ".extra.PLAYER_TYPE", 0)
            .putExtra(K + ".extra.PLAYLIST_ID", saved.id).putExtra(K + ".extra.TITLE", "Recitation six")
            .putExtra(K + ".extra.PLAYLIST_MANAGER_PREFIX", K + ".Audio452837.PlaylistManager.")
            .putExtra(K + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);
        // Until loading finishes, the service holds no playlist but already shows the title it was
        // handed.
        assertNull(service.getPlaylist());
        assertEquals("Recitation six", service.getNowPlayingText());

        // Robolectric records the sent pending intent as a started service, so the test runs that
        // manager itself with the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildService(Audio452837_PlaylistManager.class).create().withIntent(started).startCommand(0, 1);
        // Loading finishes off the main thread. The loop idles and sleeps until playback starts,
        // giving up after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !service.isPlaying() && System.currentTimeMillis() < end; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().matches(saved));
        // The play request's index 1 is applied to the loaded list, whose track 2 is "track2.ogg".
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("track2.ogg", service.getCurrentItem().url);
    }
}
