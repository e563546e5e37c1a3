/*
 * Serves one folder's files over HTTP on localhost, sending /stream/live (and /7.html when the
 * station's statistics are enabled) to a StreamHandler and /podcast/feed.xml to a FeedHandler,
 * while every other path goes to fileFor, which maps it to a file inside the folder. start binds
 * the port and must run before stop, and a cached thread pool runs the handlers.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the outside servers the app's content lives on (the website, remote audio files,
 * the podcast feed and the live stream). It serves the files of one folder on this machine; the
 * app's content points at http://localhost:8733/.
 *
 * Run: javac -d target/stubs stubs/contentserver/*.java && java -cp target/stubs contentserver.ContentServer [port] [folder]
 */
public class ContentServer
{
    public static final int DEFAULT_PORT = 8733;

    private final int port;
    private final File root;
    private HttpServer server;

    public ContentServer(int port, File root)
    {
        this.port = port;
        this.root = root;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new FileHandler());
        StreamHandler stream = new StreamHandler(new File(root, "stream"));
        server.createContext("/stream/live", stream);
        if (stream.hasStatistics())
        {
            server.createContext("/7.html", stream);
        }
        server.createContext("/podcast/feed.xml", new FeedHandler(new File(root, "podcast")));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    /** The file of the folder that a request path names, or null when there is none. */
    File fileFor(String path) throws IOException
    {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile())
        {
            return null;
        }
        return file;
    }

    static String contentType(File file)
    {
        String name = file.getName();
        if (name.endsWith(".ogg"))
        {
            return "audio/ogg";
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private class FileHandler implements HttpHandler
    {
        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            File file = fileFor(exchange.getRequestURI().getPath());
            if (file == null)
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : file.length());
            if (!head)
            {
                try (OutputStream out = exchange.getResponseBody())
                {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/content");
        new ContentServer(port, root).start();
        System.out.println("Content server on http://localhost:" + port + "/ serving " + root.getAbsolutePath());
    }
}
