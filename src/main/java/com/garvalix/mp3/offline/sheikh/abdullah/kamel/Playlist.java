package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A list of tracks with its cursor, its play order and its shuffle and repeat modes. Built by
 * {@link PlaylistBuilder}, saved and loaded as JSON by {@link PlaylistLoader}.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * What moves the cursor: a button press, or the end of a track.
     */
    public enum AdvanceTrigger
    {
        MANUAL,
        AUTOMATIC
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    /** Token of a *_track_types entry that is a podcast feed. */
    static final String FEED = "feed";

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /** Assets subfolder of the asset tracks; null or "" means the assets root. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Position in ms inside the current track. */
    public int currentPosition;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Shuffled play order (item indexes); null until shuffle() runs. */
    private int[] order;

    Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    /**
     * The item at index, or null when the index is out of range.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Sets the cursor; an index out of range means none (-1).
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /**
     * First index whose item is the same track, or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * First index whose url equals the argument, or -1.
     */
    public int indexOfUri(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (url != null && url.equals(items.get(i).url))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The url of the item at index, or null when the index is invalid.
     */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Moves the cursor to the next track of the play order. At the end of a track (AUTOMATIC)
     * ONE_TRACK keeps the cursor where it is. After the last track the cursor wraps to the first
     * with ALL_TRACKS, and becomes -1 (the end of the list) otherwise. With no current track the
     * cursor moves to the first track.
     */
    public void advance(AdvanceTrigger trigger)
    {
        if (trigger != AdvanceTrigger.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return;
        }
        int[] playOrder = playOrder();
        if (playOrder.length == 0)
        {
            currentIndex = -1;
            return;
        }
        int position = isValidIndex(currentIndex) ? positionOf(playOrder, currentIndex) + 1 : 0;
        if (position >= playOrder.length)
        {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? playOrder[0] : -1;
        }
        else
        {
            currentIndex = playOrder[position];
        }
    }

    /**
     * Moves the cursor to the previous track of the play order. Before the first track it wraps
     * to the last with ALL_TRACKS and stays on the first otherwise. With no current track the
     * cursor moves to the first track.
     */
    public void previous()
    {
        int[] playOrder = playOrder();
        if (playOrder.length == 0)
        {
            currentIndex = -1;
            return;
        }
        int position = isValidIndex(currentIndex) ? positionOf(playOrder, currentIndex) - 1 : 0;
        if (position < 0)
        {
            position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[position];
    }

    /**
     * Builds a new random play order. The current track comes first, so every other track plays
     * once after it before the order ends.
     */
    public void shuffle()
    {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
            {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        int[] shuffled = new int[items.size()];
        int at = 0;
        if (isValidIndex(currentIndex))
        {
            shuffled[at++] = currentIndex;
        }
        for (Integer index : rest)
        {
            shuffled[at++] = index;
        }
        order = shuffled;
    }

    /**
     * The item indexes in the order they play: the shuffled order in SHUFFLE mode, else the list
     * order.
     */
    int[] playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            if (order == null || order.length != items.size())
            {
                shuffle();
            }
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++)
        {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index)
    {
        for (int i = 0; i < playOrder.length; i++)
        {
            if (playOrder[i] == index)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: equal id, even as another or a reloaded object. False for null.
     */
    public boolean matches(Playlist other)
    {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The very same object.
     */
    public boolean isIdentical(Object o)
    {
        return this == o;
    }

    /**
     * True when other is this object, or holds the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == this)
        {
            return true;
        }
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode)
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
            {
                return false;
            }
        }
        return shuffleMode != ShuffleMode.SHUFFLE || Arrays.equals(order, other.order);
    }

    /**
     * Called before the playlist comparisons of the screens' sync routines; the comparisons need
     * no preparation, so it does nothing.
     */
    public static void prepareComparison()
    {
    }

    /**
     * True when any entry of the types array is a feed, which must be fetched and expanded into
     * tracks by the playlist manager. The files array pairs each type with its file.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (FEED.equals(types[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A feed entry is fetched over HTTP
     * and its RSS 2.0 items with an enclosure become remote tracks in its place.
     */
    public static class PlaylistBuilder
    {
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentTrack = -1;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four string arrays, on the calling thread.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types)
        {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions),
                r.getStringArray(types));
        }

        /**
         * Adds one track per entry; a feed entry is fetched and replaced by its episodes. Stops
         * at once when cancelled. A feed that cannot be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            started = true;
            running = true;
            try
            {
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    if (FEED.equals(types[i]))
                    {
                        addFeed(files[i], descriptions[i]);
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(types[i])));
                    }
                }
            }
            finally
            {
                running = false;
            }
            return this;
        }

        /**
         * Fetches the feed on a thread of its own and waits for it, polling isCancelled(): a
         * cancel ends the wait at once and leaves the fetch to its timeouts.
         */
        private void addFeed(final String feedUrl, final String feedDescription)
        {
            FutureTask<List<AudioItem>> fetch = new FutureTask<List<AudioItem>>(new Callable<List<AudioItem>>()
            {
                @Override
                public List<AudioItem> call() throws Exception
                {
                    return readFeed(feedUrl, feedDescription);
                }
            });
            Thread thread = new Thread(fetch, "Feed " + feedUrl);
            thread.setDaemon(true);
            thread.start();
            while (!cancelled)
            {
                try
                {
                    items.addAll(fetch.get(100, TimeUnit.MILLISECONDS));
                    return;
                }
                catch (TimeoutException e)
                {
                    // still fetching: poll again
                }
                catch (ExecutionException | InterruptedException e)
                {
                    e.printStackTrace();
                    failed = true;
                    return;
                }
            }
            fetch.cancel(true);
        }

        /**
         * One remote track per RSS item with an enclosure url: its title, and its description or
         * else the feed entry's description.
         */
        private static List<AudioItem> readFeed(String feedUrl, String feedDescription) throws IOException, XmlPullParserException
        {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try
            {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name))
                    {
                        inItem = true;
                        itemTitle = itemDescription = enclosure = null;
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name))
                    {
                        itemTitle = parser.nextText();
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name))
                    {
                        itemDescription = parser.nextText();
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name))
                    {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(name))
                    {
                        inItem = false;
                        if (enclosure != null && enclosure.length() > 0)
                        {
                            episodes.add(new AudioItem(enclosure, itemTitle,
                                itemDescription != null ? itemDescription : feedDescription, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
                in.close();
            }
            finally
            {
                connection.disconnect();
            }
            return episodes;
        }

        /**
         * The playlist, or null when cancelled or when a feed could not be read. With no tracks
         * added it is the empty base list.
         */
        public Playlist build()
        {
            started = true;
            running = true;
            try
            {
                if (cancelled || failed)
                {
                    return null;
                }
                Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.category = category;
                playlist.ownerClassName = ownerClassName;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.currentPosition = currentPosition;
                playlist.setCurrentIndex(currentTrack);
                // The id "AudioNNNNNN/playlist_..." starts with the playlist's asset folder.
                int slash = id != null ? id.indexOf('/') : -1;
                playlist.folder = slash > 0 ? id.substring(0, slash) : null;
                return playlist;
            }
            finally
            {
                running = false;
            }
        }

        /**
         * Stops a running addTracks or build, from any thread; a feed being fetched is given up.
         */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        /**
         * Created but not run yet.
         */
        public boolean isPending()
        {
            return !started;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder and loads it back.
     */
    public static class PlaylistLoader
    {
        public enum LoadMode
        {
            CANCEL
        }

        /** Set to CANCEL (from any thread) to stop a running load or save. */
        public volatile LoadMode mode;
        /** Modification time of the loaded file, in ms. */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject data;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, an unreadable one
         * IOException. A file that holds no playlist makes hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException
        {
            loading = true;
            try
            {
                File file = new File(context.getFilesDir(), filename);
                if (!file.isFile())
                {
                    throw new FileNotFoundException(file.getPath());
                }
                lastModified = file.lastModified();
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                try
                {
                    char[] buffer = new char[4096];
                    for (int n = reader.read(buffer); n != -1; n = reader.read(buffer))
                    {
                        if (isCancelled())
                        {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                }
                finally
                {
                    reader.close();
                }
                try
                {
                    JSONObject json = new JSONObject(text.toString());
                    failed = !json.has("id") || !json.has("tracks");
                    data = failed ? null : json;
                }
                catch (JSONException e)
                {
                    throw new IOException("Unreadable playlist file " + filename, e);
                }
            }
            finally
            {
                loading = false;
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist createPlaylist(Context context)
        {
            if (data == null)
            {
                return null;
            }
            JSONArray tracks = data.optJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; tracks != null && i < tracks.length(); i++)
            {
                JSONObject t = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(text(t, "url"), text(t, "title"), text(t, "description"),
                    AudioItem.TrackType.valueOf(t.optString("type")));
                item.artist = text(t, "artist");
                item.album = text(t, "album");
                item.year = text(t, "year");
                items.add(item);
            }
            Playlist p = new Playlist(text(data, "id"), items);
            p.title = text(data, "title");
            p.description = text(data, "description");
            p.author = text(data, "author");
            p.artwork = text(data, "artwork");
            p.category = text(data, "category");
            p.folder = text(data, "folder");
            p.ownerClassName = text(data, "ownerClassName");
            String source = text(data, "source");
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            p.shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
            p.playerState = AudioService.PlaybackState.valueOf(
                data.optString("playerState", AudioService.PlaybackState.Stopped.name()));
            p.currentPosition = data.optInt("currentPosition");
            p.setCurrentIndex(data.optInt("currentIndex", -1));
            JSONArray order = data.optJSONArray("order");
            if (order != null && order.length() == items.size())
            {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++)
                {
                    p.order[i] = order.optInt(i);
                }
            }
            return p;
        }

        /**
         * Writes the playlist to the file. The old file is replaced only by a complete new one; a
         * save stopped through mode throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException
        {
            saving = true;
            try
            {
                String json = toJson(playlist).toString();
                File file = new File(context.getFilesDir(), filename);
                File part = new File(file.getPath() + ".part");
                Writer writer = new OutputStreamWriter(new FileOutputStream(part), StandardCharsets.UTF_8);
                try
                {
                    for (int at = 0; at < json.length(); at += 4096)
                    {
                        if (isCancelled())
                        {
                            throw new InterruptedIOException("Saving " + filename + " cancelled");
                        }
                        writer.write(json, at, Math.min(4096, json.length() - at));
                    }
                }
                finally
                {
                    writer.close();
                }
                if (isCancelled() || !part.renameTo(file))
                {
                    part.delete();
                    throw new InterruptedIOException("Saving " + filename + " cancelled or failed");
                }
            }
            catch (JSONException e)
            {
                throw new IOException("Playlist not writable", e);
            }
            finally
            {
                saving = false;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("artwork", p.artwork);
            json.put("category", p.category);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("playerState", p.playerState.name());
            json.put("currentIndex", p.currentIndex);
            json.put("currentPosition", p.currentPosition);
            if (p.order != null)
            {
                JSONArray order = new JSONArray();
                for (int index : p.order)
                {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items)
            {
                JSONObject t = new JSONObject();
                t.put("url", item.url);
                t.put("type", item.type.name());
                t.put("title", item.title);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("description", item.description);
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static String text(JSONObject json, String key)
        {
            return json.isNull(key) ? null : json.optString(key);
        }

        public boolean isCancelled()
        {
            return mode == LoadMode.CANCEL;
        }

        /**
         * The load ended without a playlist and without an exception.
         */
        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isLoading()
        {
            return loading;
        }

        public boolean isSaving()
        {
            return saving;
        }
    }
}
