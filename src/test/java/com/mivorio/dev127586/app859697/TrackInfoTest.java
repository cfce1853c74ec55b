/*
 * Runs the app's background loaders and checks what they hand back. MetadataFetchTask is pointed
 * at a RadioServer, whose stats follow its open stream connections, and at a bare HttpServer whose
 * stats page each case sets. AssetInfoLoader and NetworkInfoLoader are given tags registered with
 * Robolectric's ShadowMediaMetadataRetriever. Each task is started with execute, and await then
 * idles the main looper until the listener has stored something, so callbacks delivered on that
 * looper can run. Outcome keeps a fetch's stats, error page and error code so the checks can read
 * them afterwards.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a stats fetch handed back. */
    private static final class Outcome implements MetadataFetchTask.ResultListener {
        /**
         * Set only by onResult, so fetch keeps waiting after onError; the error cases expect
         * onError followed by onResult with null stats.
         */
        boolean done;
        ListenerStats stats;
        String html;
        /**
         * Stays 0 unless onError is called, which is how the successful fetch shows that no error
         * was reported.
         */
        int code;

        @Override
        public void onResult(ListenerStats stats) {
            this.stats = stats;
            done = true;
        }

        @Override
        public void onError(String html, int code) {
            this.html = html;
            this.code = code;
        }
    }

    /** Idles the main looper until the task has answered. */
    private static void await(BooleanSupplier answered) throws InterruptedException {
        // A 15 second limit: a task that never answers fails with "no answer" after about 1500
        // rounds of idling and sleeping.
        long deadline = System.currentTimeMillis() + 15000;
        while (!answered.getAsBoolean()) {
            assertTrue("no answer", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the task's worker thread time to run between idles of the main
            // looper.
            Thread.sleep(10);
        }
    }

    private static Outcome fetch(String uri) throws InterruptedException {
        // A new Outcome for each call, so a value left from an earlier fetch cannot satisfy this
        // one.
        Outcome outcome = new Outcome();
        new MetadataFetchTask(outcome).execute(uri);
        await(() -> outcome.done);
        return outcome;
    }

    @Test
    public void statsFetchReadsTheStandInRadio() throws Exception {
        // Port 0 binds a free port, and url() builds addresses with the port actually bound.
        RadioServer radio = RadioServer.start(0);
        HttpURLConnection listener = null;
        try {
            // No stream connection is open yet, so the station reports 0 current listeners.
            Outcome before = fetch(radio.url("/stream"));
            assertEquals(0, before.stats.currentListeners);

            listener = (HttpURLConnection) new URL(radio.url("/stream")).openConnection();
            InputStream audio = listener.getInputStream();
            // Reading at least one byte proves the server's stream handler is running and has
            // counted this listener before the second fetch asks for stats.
            assertTrue(audio.read(new byte[64]) > 0);
            Outcome during = fetch(radio.url("/stream"));
            ListenerStats stats = during.stats;
            assertEquals(1, stats.currentListeners);
            assertEquals(1, stats.status);
            // Only one connection was ever open, so peak and unique listeners are both 1.
            assertEquals(1, stats.peakListeners);
            assertEquals(RadioServer.MAX_LISTENERS, stats.maxListeners);
            assertEquals(1, stats.uniqueListeners);
            assertEquals(RadioServer.BITRATE, stats.bitrate);
            assertEquals(RadioServer.SONG, stats.getSongTitle());
            assertNull(during.html);
            // code keeps its default 0, which shows that onError was never called.
            assertEquals(0, during.code);
        } finally {
            if (listener != null) {
                // Closing the connection makes the server's next write fail, which ends its stream
                // loop and takes the listener off the count.
                listener.disconnect();
            }
            radio.stop();
        }
    }

    @Test
    public void statsPageRules() throws Exception {
        AtomicReference<String> page = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler reads page when each request arrives, so setting a new page changes the next
        // fetch's answer without restarting the server.
        server.createContext("/7.html", e -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
        // The server has only the /7.html context, so a successful fetch shows the task asks for
        // /7.html on the stream's host and port rather than using the stream's own path.
        String stream = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // Tags in any case; the title keeps its commas; the stream's path is dropped.
            page.set("<HTML><Body>12,0,40,500,9,64,Artist - Song, Live, Again</BODY></HTML>");
            ListenerStats stats = fetch(stream).stats;
            assertEquals(12, stats.currentListeners);
            assertEquals(0, stats.status);
            assertEquals(40, stats.peakListeners);
            assertEquals(500, stats.maxListeners);
            assertEquals(9, stats.uniqueListeners);
            assertEquals(64, stats.bitrate);
            // Everything after the sixth comma is the title, so "Artist - Song, Live, Again" keeps
            // its commas.
            assertEquals("Artist - Song, Live, Again", stats.getSongTitle());

            // A page that does not parse comes back with its code, then a null result.
            String[][] bad = {
                    {"<html>no stats here</html>", "-1"},
                    {"<html><body>12,1,40</body></html>", "-3"},
                    {"<html><body>12,one,40,500,9,64,Song</body></html>", "-3"}};
            // Each row is a page and its expected code: -1 for a page with no stats line, -3 for
            // too few fields or a field that is not a number.
            for (String[] c : bad) {
                page.set(c[0]);
                Outcome outcome = fetch(stream);
                assertNull(outcome.stats);
                // The error hands back the page exactly as the server sent it.
                assertEquals(c[0], outcome.html);
                assertEquals(Integer.parseInt(c[1]), outcome.code);
            }
        } finally {
            // Stopped in finally so the port is released even when a check fails; the fetch after
            // it relies on nothing listening on that port any more.
            server.stop(0);
        }
        // A closed port gives the error without a page.
        Outcome closed = fetch(stream);
        assertNull(closed.stats);
        assertNull(closed.html);
        // With no page to show, html stays null and the code is the task's ERROR_IO.
        assertEquals(MetadataFetchTask.ERROR_IO, closed.code);
    }

    @Test
    public void tagTasksAnswerForAnAssetAndAUrl() throws Exception {
        // The file holds 16 zero bytes and is deleted when the JVM exits; its content does not
        // matter, because the shadow retriever answers from tags registered for the source.
        File file = File.createTempFile("tone", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow looks tags up by data source, so this key must match the descriptor, the
        // offset 0 and the length the loader passes to setDataSource, or no tags are found.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AtomicReference<TrackInfo[]> answer = new AtomicReference<>();
        // The answer is wrapped in a one-element array so a null TrackInfo still counts as an
        // answer: await waits for the array, not for its contents.
        new AssetInfoLoader(info -> answer.set(new TrackInfo[]{info})).execute(afd);
        await(() -> answer.get() != null);
        TrackInfo info = answer.get()[0];
        assertEquals("Tone", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Record", info.album);
        assertEquals("1999", info.year);
        // The descriptor is no longer valid afterwards, so the loader closes the asset file it was
        // given.
        assertFalse(afd.getFileDescriptor().valid());

        // A url: a missing tag stays null.
        String url = "http://localhost/tagged.mp3";
        // Only the artist is registered for this url, so the other tags come back null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        info = loadUrl(url);
        assertEquals("Band", info.artist);
        assertNull(info.album);

        // No tags is an answer too, and so is a url the retriever cannot read.
        info = loadUrl("http://localhost/untagged.mp3");
        assertNull(info.title);
        assertNull(info.year);
        String broken = "http://localhost/broken.mp3";
        // The registered exception makes setDataSource fail for this url, and the loader answers
        // null instead of leaving the caller waiting.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        assertNull(loadUrl(broken));
    }

    private static TrackInfo loadUrl(String url) throws InterruptedException {
        AtomicReference<TrackInfo[]> answer = new AtomicReference<>();
        new NetworkInfoLoader(info -> answer.set(new TrackInfo[]{info})).execute(url);
        await(() -> answer.get() != null);
        return answer.get()[0];
    }
}
