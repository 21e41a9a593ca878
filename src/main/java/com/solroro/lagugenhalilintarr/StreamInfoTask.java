/*
 * On the AsyncTask worker thread, opens the stream URL with an ICY metadata request and takes the
 * station name and description from the response headers. It then fetches the server's stats page
 * and hands its text to ListenerStats.parse. Stats are reset before any network access, so the
 * field never carries a previous run's numbers.
 */
package com.solroro.lagugenhalilintarr;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast or Icecast live stream's name and description from its ICY headers, and its
 * listener stats from the server's /7.html page. What fails is left out: no headers leave title
 * and description null, no page leaves stats at ListenerStats.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(OnTrackInfoLoaded listener) {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        AudioItem item = new AudioItem(urls[0], null, null, AudioItem.TrackType.LIVE_STREAM);
        stats = ListenerStats.empty();
        try {
            URL url = new URL(urls[0]);
            // Asking for a header makes HttpURLConnection connect and read the response headers. A
            // failure here throws IOException, which skips the stats page as well.
            HttpURLConnection connection = open(url);
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                // Only the headers are read; disconnect drops the stream itself.
                item.title = connection.getHeaderField("icy-name");
                item.description = connection.getHeaderField("icy-description");
            } finally {
                connection.disconnect();
            }
            // The stats URL keeps the stream's protocol, host and port (a port of -1 keeps the
            // default) and replaces the path and query with /7.html.
            stats = ListenerStats.parse(
                    readPage(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return item;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /**
     * Reads at most 4096 characters, as the page is one short line.
     */
    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        // Shoutcast serves the stream instead of this page to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] page = new char[4096];
            int length = 0;
            int n;
            // read may return fewer characters than asked, so the loop keeps adding until the
            // buffer is full or the stream ends. An empty body gives an empty string.
            while (length < page.length &&
                    (n = reader.read(page, length, page.length - length)) != -1) {
                length += n;
            }
            return new String(page, 0, length);
        } finally {
            connection.disconnect();
        }
    }
}
