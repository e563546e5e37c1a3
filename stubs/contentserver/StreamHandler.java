package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for a SHOUTcast v1 radio server: the live stream (/stream/live) and its statistics
 * page (/7.html) on the same host and port. The station is configured by live.properties in the
 * content folder's stream/ folder: name, description, genre, bitrate (kbit/s), max (listeners),
 * file (the ogg it loops) and statistics (whether it answers 7.html). The stream sends the file
 * over and over at the configured bitrate with icy-br/icy-name/icy-description/icy-genre headers.
 * The statistics page counts the stream connections this handler serves: current, peak and
 * unique (distinct addresses) listeners; the song is the TITLE tag of the file.
 */
class StreamHandler implements HttpHandler
{
    private static final String[] ICY = {"icy-br", "bitrate", "icy-name", "name", "icy-description", "description", "icy-genre", "genre"};

    private final Properties station = new Properties();
    private final File audio;
    private final Set<HttpExchange> listeners = new HashSet<>();
    private int peak;

    StreamHandler(File folder) throws IOException
    {
        File config = new File(folder, "live.properties");
        if (config.isFile())
        {
            try (Reader in = new InputStreamReader(new FileInputStream(config), StandardCharsets.UTF_8))
            {
                station.load(in);
            }
        }
        audio = new File(folder, station.getProperty("file", "live.ogg"));
    }

    /** Whether the station publishes its statistics page. */
    boolean hasStatistics()
    {
        return audio.isFile() && Boolean.parseBoolean(station.getProperty("statistics"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        if ("/7.html".equals(exchange.getHttpContext().getPath()))
        {
            statistics(exchange);
        }
        else
        {
            stream(exchange);
        }
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        if (!audio.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        for (int i = 0; i < ICY.length; i += 2)
        {
            if (station.getProperty(ICY[i + 1]) != null)
            {
                exchange.getResponseHeaders().set(ICY[i], station.getProperty(ICY[i + 1]));
            }
        }
        synchronized (this)
        {
            listeners.add(exchange);
            peak = Math.max(peak, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody())
        {
            byte[] data = Files.readAllBytes(audio.toPath());
            exchange.sendResponseHeaders(200, 0);
            // A tenth of a second of audio every tenth of a second, from the start again at the end.
            int chunk = Integer.parseInt(station.getProperty("bitrate", "32")) * 1000 / 8 / 10;
            for (int at = 0; ; at = (at + chunk) % data.length)
            {
                out.write(data, at, Math.min(chunk, data.length - at));
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener has gone, or the server stops.
        }
        finally
        {
            synchronized (this)
            {
                listeners.remove(exchange);
            }
            exchange.close();
        }
    }

    private void statistics(HttpExchange exchange) throws IOException
    {
        int current;
        int unique;
        int top;
        synchronized (this)
        {
            Set<InetAddress> addresses = new HashSet<>();
            for (HttpExchange listener : listeners)
            {
                addresses.add(listener.getRemoteAddress().getAddress());
            }
            current = listeners.size();
            unique = addresses.size();
            top = peak;
        }
        String song = title().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String figures = current + "," + (audio.isFile() ? 1 : 0) + "," + top + "," + station.getProperty("max", "0") + ","
                + unique + "," + station.getProperty("bitrate", "0") + "," + song;
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + figures + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** The TITLE comment of the ogg file's Vorbis comment header, or "" when it has none. */
    private String title() throws IOException
    {
        String title = audio.isFile() ? FeedHandler.vorbisComments(audio).get("TITLE") : null;
        return title != null ? title : "";
    }
}
