package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /** The app's live-stream entry. */
    private static final String LIVE = "http://localhost:8733/stream/live";
    private static final String ICY = "icy 32|Recitation Radio|Recitations around the clock|Quran";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes down each callback as it arrives. */
    private static final class Calls implements DownloadListeners.DownloadCallback, TrackInfoCallback
    {
        final List<Object> got = new ArrayList<>();

        public void onShoutcastInfo(ShoutcastInfo info)
        {
            got.add(info);
        }

        public void onError(String source, int error)
        {
            got.add("error " + error + " " + source);
        }

        public void gotIcyHeaderInfo(int bitrate, String name, String description, String genre)
        {
            got.add("icy " + bitrate + "|" + name + "|" + description + "|" + genre);
        }

        public void gotNoIcyHeaderInfo()
        {
            got.add("no icy");
        }

        public void onTrackInfo(TrackDetails details)
        {
            got.add(details);
        }
    }

    /** Waits for the task's background work, then lets the main thread deliver its result. */
    private static List<Object> finish(AsyncTask<?, ?, ?> task, Calls calls) throws Exception
    {
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return calls.got;
    }

    private static List<Object> probe(String url) throws Exception
    {
        Calls calls = new Calls();
        return finish(new DownloadListeners(calls).execute(url), calls);
    }

    private static void listen() throws IOException
    {
        assertEquals(200, ((HttpURLConnection) new URL(LIVE).openConnection()).getResponseCode());
    }

    @Test
    public void probeReportsTheFiguresTheServerCountsForItsLiveStream() throws Exception
    {
        ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT, new File("stubs/content"));
        server.start();
        try
        {
            // Two listeners on the stream; the server closes them when it stops.
            listen();
            listen();
            List<Object> got = probe(LIVE);
            assertEquals(1, got.size());
            ShoutcastInfo info = (ShoutcastInfo) got.get(0);
            assertEquals(Arrays.asList(2, 1, 2, 32, 1, 32, "Live recitation"), Arrays.<Object>asList(info.currentListeners,
                    info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getCurrentSong()));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void unusableStatisticsGiveTheErrorThenTheIcyHeaders() throws Exception
    {
        // The same station on a server that publishes no statistics page.
        ContentServer server = quietStation(folder);
        server.start();
        try
        {
            String live = "http://localhost:8734/stream/live";
            // No 7.html at all: a passing error, and no ICY header where no stream is.
            assertEquals(Arrays.asList("error -2 " + live, ICY), probe(live));
            assertEquals(Arrays.asList("error -2 http://localhost:8734/none", "no icy"), probe("http://localhost:8734/none"));
            // A web page under that name, and a page whose body is not the figures.
            File page = new File(folder.getRoot(), "7.html");
            Files.write(page.toPath(), "<html><head><title>Radio</title></head><body><h1>Welcome</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("error -1 " + live, ICY), probe(live));
            Files.write(page.toPath(), "<html><body>1,1,off the air</body></html>".getBytes(StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("error -3 " + live, ICY), probe(live));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void tagReadersReadAnAssetAndAFile() throws Exception
    {
        // The shadow keys a descriptor by its object; the asset's offset in the package names it here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio448951/track1.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Recitation one");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sheikh Abdullah Kamel");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Recitations I");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        Calls calls = new Calls();
        TrackDetails details = (TrackDetails) finish(new AssetMetadataTask(calls).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio448951/track1.ogg")), calls).get(0);
        assertEquals(Arrays.asList("Recitation one", "Sheikh Abdullah Kamel", "Recitations I", "2020"),
                Arrays.asList(details.title, details.artist, details.album, details.year));

        // A file URI reads its path; a missing tag is "", and an unreadable file gives null.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/My Music/remote1.ogg", METADATA_KEY_TITLE, "Remote one");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.ogg"), new IllegalArgumentException());
        calls = new Calls();
        finish(new FileMetadataTask(calls).execute("file:///sdcard/My%20Music/remote1.ogg"), calls);
        details = (TrackDetails) calls.got.get(0);
        assertEquals(Arrays.asList("Remote one", "", "", ""), Arrays.asList(details.title, details.artist, details.album, details.year));
        finish(new FileMetadataTask(calls).execute("/sdcard/broken.ogg"), calls);
        assertEquals(2, calls.got.size());
        assertNull(calls.got.get(1));
    }

    /** The app's station on a second server, port 8734, that publishes no statistics page. */
    static ContentServer quietStation(TemporaryFolder folder) throws IOException
    {
        File stream = folder.newFolder("stream");
        Files.copy(new File("stubs/content/stream/live.ogg").toPath(), new File(stream, "live.ogg").toPath());
        Properties station = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/content/stream/live.properties"))
        {
            station.load(in);
        }
        station.setProperty("statistics", "false");
        try (FileOutputStream out = new FileOutputStream(new File(stream, "live.properties")))
        {
            station.store(out, null);
        }
        return new ContentServer(8734, folder.getRoot());
    }
}
