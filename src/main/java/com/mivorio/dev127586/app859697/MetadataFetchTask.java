/*
 * Turns a stream URI into a ListenerStats. doInBackground derives the /7.html URL, reads at most
 * MAX_BYTES of it and parses the body's seven fields. The raw page and an error code are left in
 * the html and errorCode fields. onPostExecute reads those fields on the main thread, after
 * AsyncTask has finished the background work, and passes them to the listener. One task serves one
 * fetch.
 */
package com.mivorio.dev127586.app859697;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a SHOUTcast station's listener stats off the main thread. The stats page is
 * {@code /7.html} at the root of the stream's host and port; its body is one line of seven
 * comma-separated fields: current listeners, status, peak, max, unique listeners, bitrate and the
 * song title (which may itself hold commas).
 * <p>
 * The listener always hears back on the main thread: {@code onResult(stats)} on success; on failure
 * first {@code onError(html, code)} and then {@code onResult(null)}, so the screen can keep the bad
 * page and still close its progress dialog.
 */
public class MetadataFetchTask extends TrackInfoLoader<String, ListenerStats> {
    /** The page has no {@code <body>...</body>}: not a stats page. The page is passed on. */
    static final int ERROR_NO_BODY = -1;
    /** The page could not be fetched (bad uri, closed port, HTTP error, timeout). No page. */
    static final int ERROR_IO = -2;
    /** The body does not hold seven fields with six numbers. The page is passed on. */
    static final int ERROR_FIELDS = -3;

    /** The page is one short line; a server that sends its stream instead is cut off here. */
    private static final int MAX_BYTES = 4096;
    /**
     * Used for both the connect and the read timeout, so each phase of a stalled server gives up
     * after ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** SHOUTcast v1 servers send the stream, not the page, to agents other than browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    /**
     * The reluctant .*? takes the first body only, and DOTALL lets it span line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Hears the outcome of a fetch. */
    public interface ResultListener {
        /** @param stats the station's stats, or null when the fetch failed */
        void onResult(ListenerStats stats);

        /**
         * @param html the page when one arrived but did not parse (codes -1 and -3), else null
         * @param code one of -1 (no body), -2 (not fetched), -3 (bad fields)
         */
        void onError(String html, int code);
    }

    private final ResultListener listener;
    private String html;
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        try {
            // Only the first URI is used. A malformed URI throws MalformedURLException, an
            // IOException, so it also ends as ERROR_IO.
            html = fetch(statsUrl(uris[0]));
        } catch (IOException e) {
            // html stays null here, which is why onError gets no page for this code.
            errorCode = ERROR_IO;
            return null;
        }
        return parse(html);
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            // onError comes before onResult(null), so the screen can keep the page before it
            // closes its dialog.
            listener.onError(html, errorCode);
        }
        listener.onResult(stats);
    }

    /** The stats page of the stream's server: http://host:8000/;stream.mp3 gives http://host:8000/7.html. */
    private static URL statsUrl(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // An HTTP error status throws from getInputStream and so ends as ERROR_IO.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Each read asks for no more than the room left, so the page never exceeds MAX_BYTES.
            // After four full 1024-byte reads the loop stops without reading again.
            while (page.size() < MAX_BYTES
                    && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - page.size()))) != -1) {
                page.write(buffer, 0, n);
            }
            in.close();
            // The bytes are always decoded as UTF-8. A character cut at the byte limit becomes a
            // replacement character.
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the seven fields from the page's body, or sets the error code and returns null. */
    private ListenerStats parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            errorCode = ERROR_NO_BODY;
            return null;
        }
        // The limit of 7 keeps any later commas in the title. For example,
        // "5,1,20,100,8,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length != 7) {
            errorCode = ERROR_FIELDS;
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Only the six numbers are trimmed; the title keeps its spaces. A number outside
                // the int range also lands in ERROR_FIELDS.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            errorCode = ERROR_FIELDS;
            return null;
        }
        return new ListenerStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }
}
