package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import stubs.RadioServer;

/** Each PlaylistManager started as Android starts it, with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev127586.app859697.";
    private static final String EXTRA = PKG + "PlaylistManager.";
    private static final long ONE_DAY = 1000L * 60 * 60 * 24;
    /** Stand-ins for the screen's four array ids (the arrays themselves are another issue's). */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Radio243949", Radio243949_PlaylistManager.class, 0,
                (Consumer<Playlist>) Radio243949_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Radio243949_PlaylistManager::getCurrentPlaylist},
            {"Radio243950", Radio243950_PlaylistManager.class, 1,
                (Consumer<Playlist>) Radio243950_PlaylistManager::setPlaylist,
                (Supplier<Playlist>) Radio243950_PlaylistManager::getPlaylist},
            {"Radio243951", Radio243951_PlaylistManager.class, 2,
                (Consumer<Playlist>) Radio243951_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Radio243951_PlaylistManager::getCurrentPlaylist},
            {"Radio243952", Radio243952_PlaylistManager.class, 3,
                (Consumer<Playlist>) Radio243952_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Radio243952_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final String key;
    private final String filename;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private RadioServer radio;
    private String[][] arrays;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, int index,
                               Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.manager = manager;
        this.key = screen + "/radio_playlist_" + index;
        this.filename = screen + "_playlist.json";
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() throws Exception {
        radio = RadioServer.start(0);
        arrays = new String[][] {{radio.url("/radio.pls")}, {"Stand-in Radio"}, {"The stand-in station"}, {"playlist"}};
        String prefix = PKG + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    @Test
    public void expandsThePlaylistEntrySavesItAndLoadsItBackFresh() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.name = key;
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        setPlaylist.accept(template.build());
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "extra.FILES_RES_ID", FILES)
                .putExtra(EXTRA + "extra.TITLES_RES_ID", TITLES)
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS)
                .putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", TYPES)
                .putExtra(EXTRA + "extra.FILENAME", filename)
                .putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
        Playlist expanded = getPlaylist.get();
        assertEquals(key, expanded.id);
        assertEquals(screen, expanded.folder);
        assertEquals(2, expanded.size());
        assertEquals(radio.url("/tone.wav"), expanded.getUri(0));
        assertEquals("Tone file", expanded.getItem(0).title);
        assertEquals(TrackType.FILE, expanded.getItem(0).type);
        assertEquals(TrackType.STREAM, expanded.getItem(1).type);

        setPlaylist.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(ONE_DAY)));
        Playlist loaded = getPlaylist.get();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.expandedMillis, loaded.expandedMillis);
        assertEquals(radio.url("/stream"), loaded.getUri(1));
        assertTrue(loaded.getItem(1).type.isLiveStream());
    }

    @Test
    public void reportsNotFoundWithoutAFileAndStalePastTheMaxAge() {
        app.deleteFile(filename);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(ONE_DAY)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "extra.STATUS"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(key, null);
        Playlist old = builder.expandTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
        old.expandedMillis -= 2 * ONE_DAY;
        setPlaylist.accept(old);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(action("SAVE").putExtra(EXTRA + "extra.FILENAME", filename)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(ONE_DAY)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "extra.STATUS"));
        // A max age of 0 (the screens' createLoadIntent) takes the file however old it is.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(0)));
    }

    private Intent action(String name) {
        return new Intent(PKG + screen + ".PlaylistManager.action." + name, null, app, manager);
    }

    private Intent load(long maxAgeMillis) {
        return action("LOAD").putExtra(EXTRA + "extra.FILENAME", filename)
                .putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /**
     * Starts the manager with intent as Android does, lets its worker thread handle it, delivers
     * the local broadcasts, and returns their last action parts.
     */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intent);
        IntentService service = controller.get();
        // The screens' arrays are another issue's resources: the service reads the test's arrays.
        Context base = service.getBaseContext();
        Resources real = base.getResources();
        final Resources withArrays = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return withArrays;
            }
        });
        controller.create().startCommand(0, 1);
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
