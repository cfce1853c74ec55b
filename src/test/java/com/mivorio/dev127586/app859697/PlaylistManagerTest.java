/*
 * Each parameter row names a screen, its manager class, the index used in the playlist key, the
 * resource ids of its four track arrays, and the static setter and getter for that manager's
 * current playlist. setUp listens for the manager's five broadcast actions under its per-screen
 * prefix. run() sends one intent through ScreenHost and reduces the broadcasts to the last parts
 * of their actions. The single test walks the saved file through missing, corrupt, expanded and
 * saved, loaded, stale and saved again.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/**
 * Each PlaylistManager started as its screen starts it, on the screen's own arrays, with ScreenHost
 * running it as Android does and the stand-in radio server on localhost:8000.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev127586.app859697.";
    private static final String EXTRA = PKG + "PlaylistManager.";
    /**
     * 86,400,000 ms, the max age used for every load that should honour freshness.
     */
    private static final long ONE_DAY = 1000L * 60 * 60 * 24;

    /**
     * Names each run after its screen.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Radio243950's manager is reached through setPlaylist and getPlaylist; the others use
        // setCurrentPlaylist and getCurrentPlaylist.
        return Arrays.asList(new Object[][] {
            {"Radio243949", Radio243949_PlaylistManager.class, 0,
                new int[] {R.array.Radio243949_track_files, R.array.Radio243949_track_titles,
                    R.array.Radio243949_track_descriptions, R.array.Radio243949_track_types},
                (Consumer<Playlist>) Radio243949_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Radio243949_PlaylistManager::getCurrentPlaylist},
            {"Radio243950", Radio243950_PlaylistManager.class, 1,
                new int[] {R.array.Radio243950_track_files, R.array.Radio243950_track_titles,
                    R.array.Radio243950_track_descriptions, R.array.Radio243950_track_types},
                (Consumer<Playlist>) Radio243950_PlaylistManager::setPlaylist,
                (Supplier<Playlist>) Radio243950_PlaylistManager::getPlaylist},
            {"Radio243951", Radio243951_PlaylistManager.class, 2,
                new int[] {R.array.Radio243951_track_files, R.array.Radio243951_track_titles,
                    R.array.Radio243951_track_descriptions, R.array.Radio243951_track_types},
                (Consumer<Playlist>) Radio243951_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Radio243951_PlaylistManager::getCurrentPlaylist},
            {"Radio243952", Radio243952_PlaylistManager.class, 3,
                new int[] {R.array.Radio243952_track_files, R.array.Radio243952_track_titles,
                    R.array.Radio243952_track_descriptions, R.array.Radio243952_track_types},
                (Consumer<Playlist>) Radio243952_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Radio243952_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<?> manager;
    private final String key;
    private final int[] arrays;
    private final String filename;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ScreenHost host;

    public PlaylistManagerTest(String screen, Class<?> manager, int index, int[] arrays,
                               Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.manager = manager;
        // For example "Radio243950/radio_playlist_1", the id the expanded playlist must carry.
        this.key = screen + "/radio_playlist_" + index;
        this.arrays = arrays;
        // Kept in the app's files directory, where openFileOutput, deleteFile and getFilesDir all
        // point.
        this.filename = screen + "_playlist.json";
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // Each screen's manager broadcasts under its own prefix, so a run only hears its own
        // manager.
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

    @Test
    public void expandsSavesAndLoadsItsListWhileTheSavedFileIsFresh() throws IOException {
        // Without a file the load reports NOT_FOUND. broadcasts.get(0) is the one broadcast,
        // because run() cleared the list and the assertion proved there is exactly one.
        app.deleteFile(filename);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(ONE_DAY)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "extra.STATUS"));
        // A saved file that is not a playlist ends the load as ERROR_LOADING, not LOADING.
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(ONE_DAY)));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "extra.STATUS"));

        // The template is set as the current playlist before EXPAND, and the expanded playlist
        // then takes the id from its name.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.name = key;
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        setPlaylist.accept(template.build());
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "extra.FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "extra.TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "extra.FILENAME", filename)
                .putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the save follows the expansion, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
        Playlist expanded = getPlaylist.get();
        assertEquals(key, expanded.id);
        assertEquals(screen, expanded.folder);
        // Four tracks from the screen's arrays: track 0 is an asset, track 2 a file fetched from
        // the URL checked here, and track 3 a live stream.
        assertEquals(4, expanded.size());
        assertEquals(TrackType.ASSET, expanded.getItem(0).type);
        assertEquals("http://localhost:8000/tone.wav", expanded.getUri(2));
        assertEquals("Tone file", expanded.getItem(2).title);
        assertEquals(TrackType.FILE, expanded.getItem(2).type);

        // The current playlist is cleared first, so the one the getter returns after the load can
        // only have come from the file.
        setPlaylist.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(ONE_DAY)));
        Playlist loaded = getPlaylist.get();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue(loaded.getItem(3).type.isLiveStream());

        // A file saved longer ago than the max age is stale, unless the max age is 0 (the screens'
        // createLoadIntent); saved again, it is fresh.
        File saved = new File(app.getFilesDir(), filename);
        // Two days old against a one-day max age makes the file STALE.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(ONE_DAY)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "extra.STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(0)));
        // Saving rewrites the file and sets a new modification time, so the next one-day load
        // finds it fresh.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(action("SAVE").putExtra(EXTRA + "extra.FILENAME", filename)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(ONE_DAY)));
    }

    private Intent action(String name) {
        // An explicit intent to the manager class; the screen is part of the action, so every
        // manager has its own actions.
        return new Intent(PKG + screen + ".PlaylistManager.action." + name, null, app, manager);
    }

    private Intent load(long maxAgeMillis) {
        return action("LOAD").putExtra(EXTRA + "extra.FILENAME", filename)
                .putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** Runs the manager with intent as Android does and returns the broadcasts' last action parts. */
    private List<String> run(Intent intent) {
        // Cleared first, so the result and any broadcasts.get(0) refer only to this intent. Idling
        // the main looper delivers the queued local broadcasts.
        broadcasts.clear();
        host.run(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Keeps the text after the last dot, for example PLAYLIST_SAVED from the full action.
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
