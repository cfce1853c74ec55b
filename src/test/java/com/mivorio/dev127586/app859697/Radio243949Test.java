/*
 * Drives the Radio243949 screen end to end through ScreenHost: first launch, reopening, tapping
 * rows, the transport buttons, the options and context menus, and the track info dialogs. Each
 * test gets a fresh host and screen from the setup method. Helpers that act on the host's last
 * opened screen depend on the host opening every screen itself.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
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

/** Radio243949 run as a user runs it, with ScreenHost playing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Radio243949Test {
    /**
     * This prefix plus EXPAND or LOAD is the action that ScreenHost records in its ran list when
     * the screen's list service runs.
     */
    private static final String MANAGER = "com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.action.";
    private ScreenHost host;
    private ActivityController<Radio243949> controller;
    private Radio243949 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        controller = host.open(Radio243949.class);
        screen = controller.get();
    }

    @Test
    public void listIsExpandedSavedAndLoadedFromItsFileOnTheNextStart() {
        // The first launch has no saved file, so the list is built by expansion (four rows) and
        // then saved to the screen's files directory.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.ran.contains(MANAGER + "EXPAND"));
        assertTrue(new File(screen.getFilesDir(), "Radio243949_playlist.json").exists());

        // The cleared ran list only holds what the second launch starts. That launch finds the
        // saved file, so it runs LOAD and never EXPAND.
        controller.pause().stop().destroy();
        host.ran.clear();
        screen = host.open(Radio243949.class).get();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.ran.contains(MANAGER + "LOAD"));
        assertFalse(host.ran.contains(MANAGER + "EXPAND"));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeFollows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 1 is the live stream. Settling runs the play request, so the service state can be
        // read right after.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.state());
        assertEquals("Live stream", host.text(R.id.track_title));
        // The playing service's foreground notification must open this screen when tapped.
        Notification playing = shadowOf(host.audio.get()).getLastForegroundNotification();
        assertEquals(Radio243949.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        // Idling the main looper for 2.1 s lets the posted time updates run, so the display reads
        // whole seconds as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", host.text(R.id.time_current));
    }

    @Test
    public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        host.autoPlaysTheLaunchTrackOnce(Radio243949.class);
    }

    @Test
    public void playPauseAndStopDriveTheServiceAndTheTimeBlinksWhilePaused() {
        host.stopPlayPauseAndBlink();
    }

    @Test
    public void optionsMenuSharesRefreshesSetsModesAndStops() {
        // Straight after opening, with no row tapped, this screen already shares the Tone track's
        // title.
        host.menu(R.id.share);
        Intent share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        host.refreshGotoModesAndStop("Radio243949");
    }

    @Test
    public void trackInfoShowsTheStationStatsForTheStreamAndTheItemForAFile() throws Exception {
        host.showStreamInfo(1);
        // Robolectric prepares a managed dialog only when it creates it: a fresh screen shows the next one.
        screen = host.open(Radio243949.class).get();
        // A fresh screen is needed for the file's dialog, as the comment above says. Group 6 is
        // the Track info entry, and row 0 is the Tone asset, so its title and description come
        // from the item.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone", ScreenHost.dialogText(R.id.title_text));
        assertEquals("A 440 Hz tone kept with the app.", ScreenHost.dialogText(R.id.description_text));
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
