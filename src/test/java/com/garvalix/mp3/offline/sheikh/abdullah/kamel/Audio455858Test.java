/*
 * Drives Audio455858 through its playlist manager and its live stream. setUp registers a local
 * receiver that appends the last word of each manager broadcast to told, so tests can compare the
 * order of loading, expanding and saving. The open override waits for PLAYLIST_SAVED, so each test
 * starts from a saved list file. Tests delete or age that file to choose between a reload and a
 * fresh expansion, read track info from content servers on ports 8733 and 8734, and check that the
 * stream row is refused as a ringtone.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio455858: a podcast feed that its manager expands into episodes, and a live stream whose
 * station figures come from the content server.
 */
public class Audio455858Test extends AudioScreenJobsTest
{
    /**
     * Every manager action heard here is this prefix followed by "broadcast." and a word.
     */
    private static final String PREFIX = PlaylistManagerTest.K + ".Audio455858.PlaylistManager.";
    private static final String FILE = "Audio455858_playlist.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The manager's broadcasts, by their last word. */
    private final List<String> told = new ArrayList<>();
    private final BroadcastReceiver manager = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The prefix and "broadcast." are stripped, so PREFIX + "broadcast.PLAYLIST_SAVED" is
            // recorded as "PLAYLIST_SAVED".
            told.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
    };

    @Override
    Class<? extends AndromoActivity> type()
    {
        return Audio455858.class;
    }

    @Override
    public void setUp() throws Exception
    {
        super.setUp();
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it lists every category an intent carries, so broadcasts sent
        // with CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(manager, filter);
    }

    @Override
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(manager);
        super.tearDown();
    }

    /** Opens the screen and waits until its manager has also saved the list it loaded or expanded. */
    @Override
    AndromoActivity open() throws Exception
    {
        AndromoActivity screen = super.open();
        // Without this wait, a test could read the rows or the file before the manager has
        // finished.
        waitFor(() -> told.contains("PLAYLIST_SAVED"));
        return screen;
    }

    private String rows()
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
        {
            text.append(item(i).title).append('|');
        }
        return text.toString();
    }

    private File saved()
    {
        return app.getFileStreamPath(FILE);
    }

    @Test
    public void firstOpenExpandsTheFeedThroughTheManagerAndSavesTheList() throws Exception
    {
        open();
        assertEquals("Episode one|Episode two|Live radio|", rows());
        // No file is saved on first open, so loading fails, the feed is expanded, and the result
        // is saved.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", told.toString());
        assertTrue(saved().exists());
        assertTrue(menuItem(R.id.refresh).isVisible());
        // The refresh item is shown collapsed, since no work is in progress once the list is
        // saved.
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileShowingProgress() throws Exception
    {
        open();
        // Deleting the file and clearing told make the next PLAYLIST_SAVED and the file come from
        // this refresh alone.
        saved().delete();
        told.clear();
        screen.get().onOptionsItemSelected(menuItem(R.id.refresh));
        // The expanded action view is the progress shown while the feed is expanded again.
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        waitFor(() -> told.contains("PLAYLIST_SAVED"));
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", told.toString());
        assertEquals("Episode one|Episode two|Live radio|", rows());
        assertTrue(saved().exists());
    }

    /** Stops the screen, waits until its list is saved, ages the file, and starts the screen again. */
    private void stopAndRestart(long age) throws Exception
    {
        told.clear();
        // Stopping the screen makes the manager save its list, which this waits for.
        screen.pause().stop();
        waitFor(() -> told.contains("PLAYLIST_SAVED"));
        // Backdates the file by age milliseconds: 0 keeps it fresh, and 2 * 86400000 makes it 48
        // hours old.
        assertTrue(saved().setLastModified(System.currentTimeMillis() - age));
        told.clear();
        screen.restart().resume();
        waitFor(() -> told.contains("PLAYLIST_SAVED"));
    }

    @Test
    public void theListIsSavedOnStopAndReloadedWithinADay() throws Exception
    {
        open();
        saved().delete();
        stopAndRestart(0);
        // At age 0 the saved list loads without the feed being expanded.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", told.toString());
        assertEquals("Episode one|Episode two|Live radio|", rows());
        // a list saved more than a day ago is expanded anew
        stopAndRestart(2 * 86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", told.toString());
    }

    @Test
    public void trackInfoGivesTheStationFiguresOfTheStreamAndTheTagsOfAnEpisode() throws Exception
    {
        // Tags registered under the episode's URL on the 8733 server are what the shadow retriever
        // gives for that track.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8733/podcast/episode1.ogg", METADATA_KEY_TITLE, "The first episode");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8733/podcast/episode1.ogg", METADATA_KEY_YEAR, "2024");
        open();
        // the episode's own title tag is preferred to the feed's
        assertEquals("The first episode|-|-|2024|-|An episode of the podcast|", trackInfo(0));
        String eol = System.getProperty("line.separator");
        // The stream's fields are split across lines with the platform line separator; the fifth
        // field holds the station figures.
        assertEquals("Live radio" + eol + eol + "Live recitation|-|-|-|Status: online" + eol + "Listeners: 0 (0 unique)" + eol
            + "Peak listeners: 0" + eol + "Maximum listeners: 32" + eol + "Bitrate: 32 kbit/s|The live radio stream|", trackInfo(2));
    }

    @Test
    public void withoutFiguresTrackInfoShowsTheIcyHeadersOrSaysThereAreNone() throws Exception
    {
        // the same station on a server that publishes no statistics page
        ContentServer quiet = quietStation(folder);
        quiet.start();
        try
        {
            String live = "http://localhost:8734/stream/live";
            // Three streams: one on the quiet server, one at /none on that server, and the station
            // on the main server. They are saved under FILE before open so the screen starts from
            // this list.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio455858/playlist_875064_391844_455858", "t");
            builder.addTracks(new String[] {live, "http://localhost:8734/none", "http://localhost:8733/stream/live"},
                new String[] {"Quiet radio", "Silent radio", "Live radio"}, new String[] {"", "", ""}, new String[] {"stream", "stream", "stream"});
            new Playlist.PlaylistLoader(builder.build()).save(app, FILE);
            open();
            String eol = System.getProperty("line.separator");
            String icy = "Quiet radio" + eol + eol + "Recitation Radio|-|-|-|Bitrate: 32 kbit/s" + eol
                + "Description: Recitations around the clock" + eol + "Genre: Quran|-|";
            // With no statistics page, the info comes from the stream's ICY headers and no page is
            // recorded as an error.
            assertEquals(icy, trackInfo(0));
            assertNull(((Audio455858) screen.get()).lastErrorHtml);
            // With neither figures nor headers, the screen shows its no-info text.
            assertEquals("Silent radio|-|-|-|" + app.getString(R.string.metadata_noprogress_no_info) + "|-|", trackInfo(1));

            // a web page in place of the figures: the stream is not asked again
            Files.write(new File(folder.getRoot(), "7.html").toPath(), "<html><body><h1>Welcome</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            // The HTML page now sits where the figures are looked for; this request still shows
            // the header info and records the stream URL in lastErrorHtml.
            assertEquals(icy, trackInfo(0));
            assertEquals(live, ((Audio455858) screen.get()).lastErrorHtml);
            // Asked again, the same track shows only its title and description fields as "-".
            assertEquals("Quiet radio|-|-|-|-|-|", trackInfo(0));
        }
        finally
        {
            quiet.stop();
        }
    }

    @Test
    public void aLiveStreamIsRefusedAsARingtone() throws Exception
    {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access and storage permission are granted so that only the storage state
        // and the track's kind decide the outcome.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        choose(2, R.string.audio_context_menu_ringtone);
        // Storage is not mounted yet, so the refusal names missing external storage.
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)),
            ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted, the row is refused for being a live stream.
        choose(2, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
            ShadowToast.getTextOfLatestToast());
        // Neither attempt starts a service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** The app's station on a second server, port 8734, that publishes no statistics page. */
    private static ContentServer quietStation(TemporaryFolder folder) throws IOException
    {
        // The 8734 server serves the temporary folder's root; its stream folder gets a copy of the
        // station's audio and properties.
        File stream = folder.newFolder("stream");
        Files.copy(new File("stubs/content/stream/live.ogg").toPath(), new File(stream, "live.ogg").toPath());
        Properties station = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/content/stream/live.properties"))
        {
            station.load(in);
        }
        // Turns off the station's statistics page, so only its ICY headers describe it.
        station.setProperty("statistics", "false");
        try (FileOutputStream out = new FileOutputStream(new File(stream, "live.properties")))
        {
            station.store(out, null);
        }
        return new ContentServer(8734, folder.getRoot());
    }
}
