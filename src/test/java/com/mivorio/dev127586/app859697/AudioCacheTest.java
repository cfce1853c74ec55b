/*
 * Robolectric tests for the audio cache: a stub RadioServer on a free port serves the files, a
 * local broadcast receiver records every cache and downloader action in order, and helpers drive
 * AudioCacheService and the IntentServices it starts one step at a time. Started services are not
 * run for the test; runNext takes the next started intent and run drains its worker looper, then
 * the main looper, so broadcasts land before the asserts. Tests cover download, delete, errors,
 * cancel, saving and loading the index, and the capacity-limited map.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev127586.app859697.";
    private static final String X = P + "extra.";
    private static final String INDEX = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * received holds actions with P stripped; intents holds the same broadcasts at the same
     * indexes, so an index found in received picks its intent.
     */
    private final List<String> received = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /**
     * Every cache controller started through startCache, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction().substring(P.length()));
            intents.add(intent);
        }
    };
    private RadioServer radio;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; radio.url builds URLs on it.
        radio = RadioServer.start(0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        // The filter lists CATEGORY_DEFAULT so broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test's application: its receivers must go.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        radio.stop();
        // Undoes any registration under INDEX, so static state from one test does not reach the
        // next.
        AudioCacheService.registerCache(INDEX, null);
    }

    private static Intent action(String action, String extra, String value) {
        return new Intent(P + action).putExtra(X + extra, value);
    }

    /**
     * Keeps the controller for tearDown and delivers the intent as start id 1.
     */
    private ServiceController<AudioCacheService> startCache(Intent intent) {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(service);
        return service.startCommand(0, 1);
    }

    /** Plays the host: creates the service the code started last and lets it handle its intent. */
    private void runNext(Class<? extends IntentService> cls) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        run(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
    }

    private static void run(ServiceController<? extends IntentService> controller) throws Exception {
        // IntentService handles intents on its own looper; reading its private mServiceLooper
        // field lets the test idle it and so run onHandleIntent to the end.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(controller.get())).idle();
        // Destroying quits the worker; idling the main looper then delivers the broadcasts it
        // posted.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times 10 ms, about five seconds, idling the main looper each time, for work
     * that finishes on its own schedule; fails if the condition never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private AudioCacheService downloadTone() throws Exception {
        // Starting the cache with a DOWNLOAD intent makes it start FileDownloader, which runNext
        // then runs.
        AudioCacheService cache = startCache(action("AudioCache.action.DOWNLOAD", "FROM_URI", radio.url("/tone.wav"))).get();
        runNext(FileDownloader.class);
        return cache;
    }

    @Test
    public void downloadCachesTheFileAndMarksTheItem() throws Exception {
        String uri = radio.url("/tone.wav");
        AudioCacheService cache = downloadTone();
        // The exact order: the downloader's three broadcasts, then the cache's own DOWNLOADED.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), received);
        CacheItem item = cache.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(cache.getFilePath(uri));
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), file.getParentFile());
        // 16044 is the full body the test expects for /tone.wav; no .part file may remain beside
        // it.
        assertEquals(16044, file.length());
        assertFalse(new File(file.getPath() + ".part").exists());

        // A second request finds the file and starts no download.
        cache.onStartCommand(action("AudioCache.action.DOWNLOAD", "FROM_URI", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService returns null when no service was started since the last one taken.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", received.get(received.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A folder as the destination takes the file's name from the URL.
        File dir = new File(app.getFilesDir(), "music");
        dir.mkdirs();
        // FileDownloader runs alone here, with no cache service; TO_PATH names a folder.
        run(Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", dir.getPath())).create().startCommand(0, 1));
        assertEquals(16044, new File(dir, "tone.wav").length());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = radio.url("/tone.wav");
        AudioCacheService cache = downloadTone();
        File file = new File(cache.getFilePath(uri));
        // await polls for DELETED rather than idling once.
        cache.onStartCommand(action("AudioCache.action.DELETE", "FROM_URI", uri), 0, 2);
        await(() -> received.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).cached);
        // After deletion the item stays known but returns to READY with cached false.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);

        // A delete still running when the service is destroyed ends all the same.
        cache.onStartCommand(action("AudioCache.action.DOWNLOAD", "FROM_URI", uri), 0, 3);
        runNext(FileDownloader.class);
        // Cleared so the second await sees only the DELETED from this request.
        received.clear();
        cache.onStartCommand(action("AudioCache.action.DELETE", "FROM_URI", uri), 0, 4);
        // services.get(0) is the cache from downloadTone, destroyed while its delete may still be
        // running.
        services.get(0).destroy();
        await(() -> received.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void unreachableHostAndHtmlEndInError() throws Exception {
        // A server started and then stopped yields a URL on a port nobody listens on.
        RadioServer gone = RadioServer.start(0);
        String unreachable = gone.url("/tone.wav");
        gone.stop();
        String html = radio.url("/7.html");
        AudioCacheService cache = startCache(action("AudioCache.action.DOWNLOAD", "FROM_URI", unreachable)).get();
        runNext(FileDownloader.class);
        cache.onStartCommand(action("AudioCache.action.DOWNLOAD", "FROM_URI", html), 0, 2);
        runNext(FileDownloader.class);
        // Both failures leave the item in ERROR and no file on disk.
        for (String uri : new String[] {unreachable, html}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertFalse(received.contains("FileDownloader.broadcast.DOWNLOADED"));
        // lastIndexOf finds the last cache ERROR, which is the html one; its message shows the
        // reply was turned down by content type.
        Intent error = intents.get(received.lastIndexOf("AudioCache.broadcast.ERROR"));
        assertEquals(html, error.getStringExtra(X + "FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(X + "ERROR_MESSAGE"));

        // Without a network nothing is queued.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(radio.url("/tone.wav")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        File file = new File(app.getFilesDir(), "slow.wav");
        // A bare loopback socket lets the test hold back the reply; backlog 1 and a 10000 ms
        // accept timeout keep a stuck download from hanging the test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            String uri = "http://localhost:" + server.getLocalPort() + "/slow.wav";
            Intent download = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                    .putExtra(X + "TO_PATH", file.getPath()).putExtra(X + "OVERWRITE", false);
            ServiceController<FileDownloader> downloader =
                    Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
            // accept returns once the downloader has connected, so the request is in flight.
            try (Socket client = server.accept()) {
                // The download is waiting for the reply when the cancel comes.
                downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", uri))
                        .startCommand(0, 2);
                OutputStream out = client.getOutputStream();
                // A complete 4-byte reply is sent after the cancel, so the download could finish;
                // the asserts show the cancel wins.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 4\r\n\r\nRIFF").getBytes("US-ASCII"));
                out.flush();
                // run waits for the worker to finish before the asserts.
                run(downloader);
            }
        }
        assertTrue(received.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(received.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(received.contains("FileDownloader.broadcast.ERROR"));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void indexIsSavedUpdatedAndLoaded() throws Exception {
        String first = radio.url("/tone.wav");
        String second = radio.url("/other.wav");
        // START only brings the cache up; items are then set directly on the service.
        AudioCacheService cache = startCache(new Intent(P + "AudioCache.action.START")).get();
        cache.setItemFlag(first, true);
        cache.setItemStatus(first, CacheItem.CacheState.DOWNLOADED);
        cache.onStartCommand(action("AudioCache.action.SAVE_CACHE", "FILENAME", INDEX), 0, 1);
        // Saving runs in AudioCacheSaver, the service the cache starts for SAVE_CACHE.
        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(INDEX).exists());
        assertTrue(received.contains("AudioCache.broadcast.SAVED"));

        // The updater records a download in the file, as it does for a cache file not in use.
        AudioCacheService.registerCache(INDEX, null);
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(X + "AUDIO_CACHE_FILENAME", INDEX).putExtra(X + "KEY", second)
                .putExtra(X + "PATH", "/music/other.wav");
        // The updater runs on its own, given only the index file name, the item key and the path.
        run(Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1));
        assertTrue(received.contains("AudioCacheUpdater.broadcast.SAVED"));
        // The updater also announces the new download as a cache DOWNLOADED carrying the key.
        assertEquals(second, intents.get(received.indexOf("AudioCache.broadcast.DOWNLOADED")).getStringExtra(X + "FROM_URI"));

        cache.onStartCommand(action("AudioCache.action.LOAD_CACHE", "FILENAME", INDEX), 0, 2);
        runNext(AudioCacheLoader.class);
        assertTrue(received.contains("AudioCacheLoader.broadcast.LOADED"));
        // After switchToFile the items from the file are read back: first as saved, and second as
        // the updater wrote it.
        cache.switchToFile(INDEX);
        assertTrue(cache.getItem(first).cached);
        CacheItem item = cache.getItem(second);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The file name is the last part of the PATH given to the updater.
        assertEquals("other.wav", item.fileName);

        // The load that ended while no file was current does not block the next load of it.
        cache.onStartCommand(action("AudioCache.action.LOAD_CACHE", "FILENAME", INDEX), 0, 3);
        // runNext asserts that a second AudioCacheLoader was started.
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void firstSwitchToANewFileKeepsTheItemsSetBefore() throws Exception {
        String uri = radio.url("/tone.wav");
        AudioCacheService cache = startCache(new Intent(P + "AudioCache.action.START")).get();
        cache.setItemFlag(uri, true);
        // No load or save of INDEX happens first in this test.
        cache.switchToFile(INDEX);
        assertTrue(cache.getItem(uri).cached);
    }

    @Test
    public void mapKeepsItsCapacityAndReportsChanges() throws Exception {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // setDirectory points the map at the folder holding cached files such as a.wav.
        AudioCacheMap.setDirectory(dir);
        List<String> events = new ArrayList<>();
        // Capacity 2; the listener records each deleted item with its ok flag.
        AudioCacheMap map = new AudioCacheMap(2, (item, path, ok) -> events.add("deleted " + item + " " + ok));
        map.statusListener = (item, state) -> events.add(item + " " + state);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        // Setting the same state twice yields one status event.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setFileName("a", "a.wav");
        new FileOutputStream(new File(dir, "a.wav")).close();
        map.setDownloaded("b", true);
        // getItem counts as a use, moving a ahead of b.
        map.getItem("a");
        // "b" is the least recently used: it goes first, then "a" with its file.
        map.setProgress("c", 10);
        map.setProgress("d", 20);
        // Trace: [b, a] plus c is three, so b goes; [a, c] plus d, so a goes with its file;
        // setDownloaded and setProgress add no status events.
        assertEquals(Arrays.asList("a QUEUED", "deleted a true"), events);
        assertFalse(new File(dir, "a.wav").exists());
        assertFalse(map.contains("b"));

        // other uses the service's default capacity and no delete listener.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        other.setProgressAndStatus("c", 30, CacheItem.CacheState.PAUSED);
        // merge copies c's progress and state from other; d, absent there, keeps 20.
        map.merge(other);
        assertEquals(30, map.getItem("c").progress);
        assertEquals(CacheItem.CacheState.PAUSED, map.getStatus("c"));
        assertEquals(20, map.getItem("d").progress);
    }
}
