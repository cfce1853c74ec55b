/*
 * Drives the Radio243950 screen end to end through ScreenHost, much like the other Radio tests.
 * Differences: no track plays at launch, so Play starts the first row and Share falls back to the
 * app's title. Stream stats are fetched again for a stream whose stats did parse. An asset that
 * cannot be opened ends in a toast. Every test starts from the fresh host and screen made by the
 * setup method.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Radio243950 run as a user runs it, with ScreenHost playing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Radio243950Test {
    /**
     * This prefix plus EXPAND or LOAD is the action that ScreenHost records in its ran list when
     * the screen's list service runs.
     */
    private static final String MANAGER = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.action.";
    private ScreenHost host;
    private ActivityController<Radio243950> controller;
    private Radio243950 screen;

    @Before
    public void open() throws Exception {
        // A new host per test gives each test its own AudioService instance, already bound to the
        // screen.
        host = new ScreenHost();
        controller = host.open(Radio243950.class);
        screen = controller.get();
    }

    @Test
    public void listIsExpandedSavedAndLoadedFromItsFileOnTheNextStart() {
        // The first launch has no saved file, so the list is built by expansion (four rows) and
        // then saved to the screen's files directory.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));
        assertTrue(new File(screen.getFilesDir(), "Radio243950_playlist.json").exists());

        // The cleared ran list only holds what the second launch starts. That launch finds the
        // saved file, so it runs LOAD and never EXPAND.
        controller.pause().stop().destroy();
        host.ran.clear();
        screen = host.open(Radio243950.class).get();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeFollows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Tapping row 1 plays the live stream. Settling runs the play request that the tap
        // started.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.state());
        assertEquals("Live stream", host.text(R.id.track_title));
        // Idling the main looper for 2.1 s lets the posted time updates run, so the display reads
        // "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", host.text(R.id.time_current));
    }

    @Test
    public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        host.autoPlaysTheLaunchTrackOnce(Radio243950.class);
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
        host.menu(R.id.share);
        // Without the settle that menu() performs, the share activity might not have been started
        // yet.
        Intent share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Nothing plays and no track is current, so the app's title is shared.
        assertEquals("Listening to Radio", share.getStringExtra(Intent.EXTRA_TEXT));

        host.refreshGotoModesAndStop("Radio243950");
    }

    @Test
    public void trackInfoShowsTheStationStatsForTheStreamAndTheItemForAFile() throws Exception {
        // The first request shows the stream's stats. The second one below must fetch them again.
        host.showStreamInfo(1);
        // Only a stream whose stats page did not parse is skipped: asking again fetches again.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 6));
        screen.trackInfoShoutcast = null;
        host.waitFor(() -> screen.trackInfoShoutcast != null);
        assertTrue(screen.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
        // Robolectric prepares a managed dialog only when it creates it: a fresh screen shows the next one.
        screen = host.open(Radio243950.class).get();
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Row 0 is the Tone asset, so its title and description come from the item itself.
        assertEquals("Tone", ScreenHost.dialogText(R.id.title_text));
        assertEquals("A 440 Hz tone kept with the app.", ScreenHost.dialogText(R.id.description_text));
        // An asset that cannot be opened ends with a toast.
        host.audio.get().getPlaylist().folder = "missing";
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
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
