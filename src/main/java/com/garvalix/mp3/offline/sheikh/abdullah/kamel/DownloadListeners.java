package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.text.Html;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Probes a live stream, executed with the stream's URL. It reads the SHOUTcast v1 statistics page
 * (7.html on the stream's host and port) and reports the parsed figures. When that page gives no
 * usable statistics it reports the error, then reads the stream's own ICY headers and reports
 * them, or that there are none. The callback gets every result on the main thread, and none after
 * cancel.
 */
class DownloadListeners extends MetadataTask<String, ShoutcastInfo>
{
    /** The statistics URL answered with an HTML page that is not the 7.html data. */
    static final int ERROR_HTML = -1;
    /** No statistics this time: I/O error, timeout, HTTP error status or an answer that is not HTML. */
    static final int ERROR_IO = -2;
    /** The 7.html page came back but its body could not be parsed. */
    static final int ERROR_PARSE = -3;

    private static final int TIMEOUT = 10000;
    /** SHOUTcast v1 sends its audio, not the page, to a client that is not a browser. */
    private static final String BROWSER = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36";
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern FIGURES = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)", Pattern.DOTALL);
    private static final List<String> ICY = Arrays.asList("icy-br", "icy-name", "icy-description", "icy-genre");

    /**
     * Receives the results of a probe. Either onShoutcastInfo, or onError followed by one of the
     * two ICY methods.
     */
    interface DownloadCallback
    {
        /** The statistics page was parsed; info is never ShoutcastInfo.empty(). */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * The statistics page is unusable.
         * @param source the URL given to execute
         * @param error ERROR_HTML or ERROR_PARSE when the stream serves no usable statistics, any
         *              other negative code when the failure may pass
         */
        void onError(String source, int error);

        /** The stream's ICY headers: bitrate in kbit/s (0 if absent), strings "" if absent. */
        void gotIcyHeaderInfo(int bitrate, String name, String description, String genre);

        /** The stream sent no ICY header, or could not be opened. */
        void gotNoIcyHeaderInfo();
    }

    private final DownloadCallback callback;
    private String source;
    private int error;
    /** icy-br, icy-name, icy-description, icy-genre; null when the stream sent none of them. */
    private String[] icy;

    DownloadListeners(DownloadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        source = urls[0];
        URL stream;
        try
        {
            stream = new URL(source);
        }
        catch (MalformedURLException e)
        {
            error = ERROR_IO;
            return null;
        }
        ShoutcastInfo info = readStatistics(stream);
        if (info == null)
        {
            icy = readIcyHeaders(stream);
        }
        return info;
    }

    /** The parsed statistics of the stream's station, or null with the error set. */
    private ShoutcastInfo readStatistics(URL stream)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", BROWSER);
            String type = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null
                    || !type.toLowerCase(Locale.US).startsWith("text/html"))
            {
                error = ERROR_IO;
                return null;
            }
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                html.write(buffer, 0, n);
            }
            Matcher body = BODY.matcher(html.toString("UTF-8"));
            if (!body.find() || body.group(1).indexOf('<') >= 0)
            {
                error = ERROR_HTML;
                return null;
            }
            Matcher figures = FIGURES.matcher(body.group(1).trim());
            if (!figures.matches())
            {
                error = ERROR_PARSE;
                return null;
            }
            return new ShoutcastInfo(Integer.parseInt(figures.group(1)), Integer.parseInt(figures.group(2)),
                    Integer.parseInt(figures.group(3)), Integer.parseInt(figures.group(4)),
                    Integer.parseInt(figures.group(5)), Integer.parseInt(figures.group(6)),
                    Html.fromHtml(figures.group(7)).toString());
        }
        catch (IOException e)
        {
            error = ERROR_IO;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * The ICY headers of the stream, or null when it sent none or could not be opened. A plain
     * socket, because HttpURLConnection refuses the "ICY 200 OK" status line of SHOUTcast.
     */
    private static String[] readIcyHeaders(URL url)
    {
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            String path = url.getFile().length() > 0 ? url.getFile() : "/";
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost() + ":" + port
                    + "\r\nAccept: */*\r\n\r\n").getBytes("ISO-8859-1"));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String status = in.readLine();
            if (status == null || !status.matches("\\S+ 200\\b.*"))
            {
                return null;
            }
            String[] headers = new String[ICY.size()];
            boolean found = false;
            for (String line; (line = in.readLine()) != null && line.length() > 0; )
            {
                int colon = line.indexOf(':');
                int at = colon > 0 ? ICY.indexOf(line.substring(0, colon).trim().toLowerCase(Locale.US)) : -1;
                if (at >= 0)
                {
                    headers[at] = line.substring(colon + 1).trim();
                    found = true;
                }
            }
            return found ? headers : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info != null)
        {
            callback.onShoutcastInfo(info);
            return;
        }
        callback.onError(source, error);
        if (icy == null)
        {
            callback.gotNoIcyHeaderInfo();
            return;
        }
        // "128,128" gives 128.
        Matcher bitrate = Pattern.compile("\\d+").matcher(icy[0] != null ? icy[0] : "");
        callback.gotIcyHeaderInfo(bitrate.find() ? Integer.parseInt(bitrate.group()) : 0,
                text(icy[1]), text(icy[2]), text(icy[3]));
    }

    private static String text(String value)
    {
        return value != null ? value : "";
    }
}
