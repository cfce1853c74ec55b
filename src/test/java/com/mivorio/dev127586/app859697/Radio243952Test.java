/*
 * Drives the Radio243952 screen end to end through ScreenHost. Here a file's title tag replaces
 * the item's title in the info dialog, and fields with no tag are hidden. A station whose stats
 * page does not parse is fetched only once, which a counting server proves. Shared text places
 * album and artist in brackets after the title. Each test starts from the fresh host and screen
 * made by the setup method.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Radio243952 run as a user runs it, with ScreenHost playing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Radio243952Test {
    /**
     * This prefix plus EXPAND or LOAD is the action that ScreenHost records in its ran list when
     * the screen's list service runs.
     */
    private static final String MANAGER = "com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.action.";
    private ScreenHost host;
    private ActivityController<Radio243952> controller;
    private Radio243952 screen;

    @Before
    public void open() throws Exception {
        // A new host per test gives each test its own AudioService instance, already bound to the
        // screen.
        host = new ScreenHost();
        controller = host.open(Radio243952.class);
        screen = controller.get();
    }

    /**
     * Looked up on each call, so it always finds the list of the screen opened last.
     */
    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    @Test
    public void listIsExpandedSavedAndLoadedFromItsFileOnTheNextStart() {
        // The first launch has no saved file, so the list is built by expansion (four rows) and
        // then saved to the screen's files directory.
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));
        assertTrue(new File(screen.getFilesDir(), "Radio243952_playlist.json").exists());

        // The cleared ran list only holds what the second launch starts. That launch finds the
        // saved file, so it runs LOAD and never EXPAND.
        controller.pause().stop().destroy();
        host.ran.clear();
        screen = host.open(Radio243952.class).get();
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeFollows() {
        // Row 1 is the live stream. tap() settles on its own, so the state is current.
        host.tap(1);
        assertEquals(AudioService.PlaybackState.Playing, host.state());
        assertEquals("Live stream", host.text(R.id.track_title));
        // Idling the main looper for 2.1 s lets the posted time updates run, so the display reads
        // "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", host.text(R.id.time_current));
    }

    @Test
    public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        host.autoPlaysTheLaunchTrackOnce(Radio243952.class);
    }

    @Test
    public void playPauseAndStopDriveTheServiceAndTheTimeBlinksWhilePaused() {
        // A fresh start (no autoplay here) has no current track: Play starts the first.
        host.click(R.id.play);
        // Play with no current track starts row 0, so the title reads "Tone" before the shared
        // stop, play and pause checks run.
        assertEquals(AudioService.PlaybackState.Playing, host.state());
        assertEquals("Tone", host.text(R.id.track_title));
        host.stopPlayPauseAndBlink();
    }

    @Test
    public void optionsMenuSharesRefreshesSetsModesAndStops() {
        // With row 0 playing, Share sends just its title, "Tone", with no URL.
        host.tap(0);
        host.menu(R.id.share);
        Intent share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        host.refreshGotoModesAndStop("Radio243952");
    }

    @Test
    public void trackInfoShowsTheStationStatsForTheStreamAndTheTagsForAFile() throws Exception {
        host.showStreamInfo(1);
        // Robolectric prepares a managed dialog only when it creates it: a fresh screen shows the next one.
        String file = "http://localhost:8000/tone.wav";
        // Only title and album are seeded. The dialog must take the tagged title over the item's
        // "Tone file" and hide the artist field because no artist tag exists.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        screen = host.open(Radio243952.class).get();
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 6));
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tagged tone", ScreenHost.dialogText(R.id.title_text));
        assertEquals("Record", ScreenHost.dialogText(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // An asset that cannot be opened ends in a toast.
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        ((AudioItem) adapter.getItem(0)).uri = "missing.wav";
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A station whose stats page does not parse is shown without stats and not asked again.
        AtomicInteger asked = new AtomicInteger();
        HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served. Because the final check expects exactly one request, the
        // screen must ask for stats at this path.
        station.createContext("/7.html", e -> {
            asked.incrementAndGet();
            e.sendResponseHeaders(200, 0);
            e.getResponseBody().write("<html>no stats</html>".getBytes(StandardCharsets.UTF_8));
            e.close();
        });
        station.start();
        try {
            ((AudioItem) adapter.getItem(1)).uri = "http://localhost:" + station.getAddress().getPort() + "/stream";
            // Track info is asked for twice, and each time a dialog must appear.
            for (int i = 0; i < 2; i++) {
                screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 6));
                host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            }
        } finally {
            // Stopped in finally, so the port is freed even when a wait or assertion fails.
            station.stop(0);
        }
        // One request for two asks shows that the second ask used the mark left by the failed
        // parse and skipped the fetch.
        assertEquals(1, asked.get());
    }

    @Test
    public void sharingATrackSendsItsTextWithTheAlbumBeforeTheArtist() {
        AudioItem track = (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(2);
        // Setting album and artist on the item itself gives the share text "(Record, Band)": album
        // first, then artist, between the title and the URL.
        track.album = "Record";
        track.artist = "Band";
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 4));
        Intent share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone file (Record, Band) http://localhost:8000/"));
    }
}
