/*
 * Drives the Radio243951 screen end to end through ScreenHost. Its file info dialog reads tags
 * through MediaMetadataRetriever, which this test seeds through Robolectric's shadow. Share after
 * tapping the stream names the stream with its URL. When a stream's server sends a page without
 * stats, the dialog shows the item alone and the URL is kept in lastBadHtml. Each test starts from
 * the fresh host and screen made by the setup method.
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
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Radio243951 run as a user runs it, with ScreenHost playing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Radio243951Test {
    /**
     * This prefix plus EXPAND or LOAD is the action that ScreenHost records in its ran list when
     * the screen's list service runs.
     */
    private static final String MANAGER = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.action.";
    private ScreenHost host;
    private ActivityController<Radio243951> controller;
    private Radio243951 screen;

    @Before
    public void open() throws Exception {
        // A new host per test gives each test its own AudioService instance, already bound to the
        // screen.
        host = new ScreenHost();
        controller = host.open(Radio243951.class);
        screen = controller.get();
    }

    @Test
    public void listIsExpandedSavedAndLoadedFromItsFileOnTheNextStart() {
        // The first launch has no saved file, so the list is built by expansion (four rows) and
        // then saved to the screen's files directory.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));
        assertTrue(new File(screen.getFilesDir(), "Radio243951_playlist.json").exists());

        // The cleared ran list only holds what the second launch starts. That launch finds the
        // saved file, so it runs LOAD and never EXPAND.
        controller.pause().stop().destroy();
        host.ran.clear();
        screen = host.open(Radio243951.class).get();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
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
        host.autoPlaysTheLaunchTrackOnce(Radio243951.class);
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
        // Once the stream is playing, Share sends its title followed by its URL.
        host.tap(1);
        host.menu(R.id.share);
        Intent share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live stream http://localhost:8000/stream", share.getStringExtra(Intent.EXTRA_TEXT));

        host.refreshGotoModesAndStop("Radio243951");
    }

    @Test
    public void trackInfoShowsTheStationStatsForTheStreamAndTheTagsForAFile() throws Exception {
        host.showStreamInfo(1);
        // Robolectric prepares a managed dialog only when it creates it: a fresh screen shows the next one.
        String file = "http://localhost:8000/tone.wav";
        // Robolectric's retriever returns these tags for exactly this data source string. The
        // screen must therefore read the file through this same URL, or the dialog fields stay
        // empty.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        screen = host.open(Radio243951.class).get();
        // Row 2 is the remote Tone file. The title comes from the item, while artist, album and
        // year come from the seeded tags.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 6));
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone file", ScreenHost.dialogText(R.id.title_text));
        assertEquals("Band", ScreenHost.dialogText(R.id.artist_text));
        assertEquals("Record", ScreenHost.dialogText(R.id.album_text));
        assertEquals("1999", ScreenHost.dialogText(R.id.year_text));

        // An asset that cannot be opened ends in a toast.
        ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A stream whose server sends no stats page shows the item alone and is marked, so it is not asked again.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<html>no stats</html>".getBytes());
            x.close();
        });
        other.start();
        // A fresh screen is opened before the next dialog, for the reason given in the comment
        // above.
        screen = host.open(Radio243951.class).get();
        AudioItem stream = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        // The row's item is changed in place, so the info request goes to the new server instead
        // of the radio server.
        stream.uri = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 6));
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The server is stopped only after the dialog appeared, so the screen's request has
        // already been answered.
        other.stop(0);
        assertEquals("Live stream", ScreenHost.dialogText(R.id.title_text));
        // The screen records the stream URL whose page did not parse, which marks it as not worth
        // asking again.
        assertEquals(stream.uri, screen.lastBadHtml);
    }

    @Test
    public void sharingATrackSendsItsText() {
        // Group 4 on row 2 shares that row. The text names the track and then its URL on the local
        // radio server.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 4));
        Intent share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone file http://localhost:8000/"));
    }
}
