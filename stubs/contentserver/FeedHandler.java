package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the podcast's feed server: answers /podcast/feed.xml with an RSS 2.0 feed built on
 * each request from the audio files in the podcast folder, one item per file (title from the
 * file's Vorbis TITLE comment, else its name; enclosure url, length and type).
 */
class FeedHandler implements HttpHandler
{
    private final File folder;

    FeedHandler(File folder)
    {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
        {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        String base = "http://" + host + "/" + folder.getName() + "/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
            .append("<title>").append(escape(folder.getName())).append("</title>")
            .append("<link>").append(escape(base)).append("</link>")
            .append("<description>Episodes in ").append(escape(folder.getName())).append("</description>\n");
        File[] files = folder.listFiles();
        files = files != null ? files : new File[0];
        Arrays.sort(files);
        for (File file : files)
        {
            String type = ContentServer.contentType(file);
            if (!file.isFile() || !type.startsWith("audio/"))
            {
                continue;
            }
            String title = vorbisComments(file).get("TITLE");
            String url = base + file.getName();
            rss.append("<item><title>").append(escape(title != null ? title : file.getName())).append("</title>")
                .append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
                .append("\" type=\"").append(type).append("\"/>")
                .append("<guid>").append(escape(url)).append("</guid></item>\n");
        }
        byte[] body = rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
        exchange.close();
    }

    /**
     * The comments of an Ogg Vorbis file's comment header (keys upper case); empty when none.
     */
    static Map<String, String> vorbisComments(File file) throws IOException
    {
        Map<String, String> comments = new HashMap<String, String>();
        byte[] head = new byte[(int) Math.min(file.length(), 65536)];
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            int n = 0;
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; n += r)
            {
            }
        }
        byte[] marker = "\u0003vorbis".getBytes(StandardCharsets.ISO_8859_1);
        for (int at = 0; at + marker.length <= head.length; at++)
        {
            if (Arrays.equals(Arrays.copyOfRange(head, at, at + marker.length), marker))
            {
                try
                {
                    ByteBuffer b = ByteBuffer.wrap(head, at + marker.length, head.length - at - marker.length)
                        .order(ByteOrder.LITTLE_ENDIAN);
                    int vendorLength = b.getInt();
                    b.position(b.position() + vendorLength);
                    for (int count = b.getInt(); count > 0; count--)
                    {
                        byte[] entry = new byte[b.getInt()];
                        b.get(entry);
                        String text = new String(entry, StandardCharsets.UTF_8);
                        int eq = text.indexOf('=');
                        if (eq > 0)
                        {
                            comments.put(text.substring(0, eq).toUpperCase(), text.substring(eq + 1));
                        }
                    }
                }
                catch (RuntimeException e)
                {
                    // A header cut off by the page boundary: keep the comments read so far.
                }
                break;
            }
        }
        return comments;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
