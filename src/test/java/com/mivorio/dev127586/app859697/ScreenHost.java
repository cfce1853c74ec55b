/*
 * Acts as Android and the launcher for one Radio screen in a Robolectric test. It creates one
 * AudioService and makes every bind to it return that instance's binder, so screen and test share
 * the same player state. It opens screens from their launcher intents and runs each service they
 * start, recording its action in ran. After every user action it settles: it idles the main looper
 * and drains started services until nothing new starts. The rest of the class bundles checks the
 * Radio test classes have in common, acting on the screen opened last.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import stubs.RadioServer;

/**
 * Plays the host's part for a Radio screen under Robolectric, as Android and the launcher do: it
 * opens the screen from its launcher intent, hands the bound AudioService over, runs each service
 * the screen starts and idles the loopers. The stand-in radio server answers on localhost:8000,
 * where the screens' arrays point.
 */
class ScreenHost {
    /**
     * Static, so it is started once per class loader and then shared by every host created there.
     */
    private static RadioServer radio;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;

    /**
     * A port that is already bound is taken to mean the server already runs elsewhere. Tests then
     * still reach it on the same port.
     */
    ScreenHost() throws IOException {
        if (radio == null) {
            try {
                radio = RadioServer.start(RadioServer.DEFAULT_PORT);
            } catch (java.net.BindException inUse) {
                // Started already by a test class that runs in another Robolectric sandbox.
            }
        }
        // Robolectric's MediaPlayer plays nothing: every data source "prepares" as a 3 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service is created here once per host and never through a bind. The registration
        // below makes the screen's bindService receive this instance's binder, which is why
        // state() reads what the screen changes.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    /** The intent the launcher sends for the screen, resolved from the manifest's MAIN/LAUNCHER entries. */
    static Intent launcherIntent(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // Restricting the query to this app's package keeps other apps' launcher entries out of
        // the match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // A copy of the launcher intent made explicit for the matched activity. It keeps
                // the MAIN action and LAUNCHER category, so the screen sees what a real launch
                // would send.
                return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // A screen class with no MAIN/LAUNCHER entry in the manifest fails the test here instead
        // of opening with a bare intent.
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /** The screen opened last; the helpers below act on it as a user would. */
    Activity screen;

    <T extends Activity> ActivityController<T> open(Class<T> screenClass) {
        // setup drives the activity through create, start and resume. The settle that follows runs
        // the services the launch started, such as the list service.
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, launcherIntent(screenClass)).setup();
        screen = controller.get();
        settle();
        return controller;
    }

    AudioService.PlaybackState state() {
        return audio.get().getState();
    }

    String text(int id) {
        // Assumes the id belongs to a TextView. Any other view throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Taps the track list's row. */
    void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Runs the services started so far, and what they start, until all is idle. */
    void settle() {
        // Idles first, so work posted to the looper that starts a service is seen. Then it runs at
        // most one started service per round, and keeps going until a round finds none, because a
        // service may start others.
        Intent next;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedService();
            if (next != null) {
                run(next);
            }
        } while (next != null);
    }

    /** Runs one started service with its intent, as Android does. */
    void run(Intent intent) {
        try {
            // Relies on the started intent naming its component explicitly. An implicit intent
            // would fail here.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // The action is recorded before the service runs, so AudioService actions are logged
            // too.
            ran.add(intent.getAction());
            if (cls == AudioService.class) {
                // Requests for AudioService go to the one instance already bound to the screen
                // instead of a new service, so playback state stays in one place.
                audio.get().onStartCommand(intent, 0, 1);
                return;
            }
            // Every other service is built anew for each intent and thrown away once done.
            ServiceController<?> controller = Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create();
            if (controller.get() instanceof IntentService) {
                // onHandleIntent is protected, so it is called through reflection. It runs on the
                // test thread, which makes the work finish before settle moves on, instead of
                // waiting on a worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                controller.startCommand(0, 1);
            }
            // Destroyed after one intent, as an IntentService stops itself once its queue is
            // empty.
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures instead of checked exceptions that every
            // caller would have to declare.
            throw new AssertionError(e);
        }
    }

    /** Actions of the services run so far, e.g. "...PlaylistManager.action.EXPAND". */
    final java.util.List<String> ran = new java.util.ArrayList<>();

    /** Builds the row's context menu as a long press does and returns its entry of the group. */
    static MenuItem contextItem(Activity screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A measure and a layout at 480 by 2000 pixels create view holders for the rows. Without
        // them, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's view fills the builder through the screen's context menu callback, as a long
        // press would.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry with the requested group id is returned, whatever its item id.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("row " + row + " has no context entry of group " + group);
    }

    /** The text of a TextView in the dialog shown last. */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Stop, Play and Pause drive the service; Pause shows only while playing, and the time blinks
     * while paused.
     */
    void stopPlayPauseAndBlink() {
        // Each click settles, so the service state and the pause button's visibility are read
        // after the screen has reacted.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, state());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, state());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, state());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The current visibility is noted, then the looper is idled for 600 ms. The paused time
        // display must have toggled at least once in that span.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(before, time.getVisibility());
    }

    /**
     * The AutoPlayTrack launch extra counts once: the screen recreated (rotated) plays it neither
     * over the row the user tapped since nor after a stop.
     */
    <T extends Activity> void autoPlaysTheLaunchTrackOnce(Class<T> screenClass) {
        // Launched with AutoPlayTrack set to 1 in the intent, then settled so the autoplay request
        // runs.
        ActivityController<T> controller =
                Robolectric.buildActivity(screenClass, launcherIntent(screenClass).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        settle();
        // The user then taps row 0. After a recreate, which keeps the same launch intent, the
        // current title must still be Tone, so the extra was not applied a second time.
        tap(0);
        screen = controller.recreate().get();
        settle();
        assertEquals("Tone", audio.get().getCurrentTitle());
        // After Stop, another recreate must leave the service stopped instead of starting the
        // launch track again.
        click(R.id.stop);
        screen = controller.recreate().get();
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, state());
    }

    /** A tap on the screen's shuffle or repeat indicator. */
    void indicator(int id) {
        // A bare view carrying the indicator's id is enough, because the screen's onClick must
        // dispatch on the id alone. A screen that does not implement View.OnClickListener fails
        // the cast.
        View indicator = new View(screen);
        indicator.setId(id);
        ((View.OnClickListener) screen).onClick(indicator);
        settle();
    }

    /**
     * The options menu's Refresh (spinner until the list is expanded again), Go to current track
     * (its toast), Shuffle and Repeat (set on the service's list) and Stop, as each screen has them.
     * The indicators step on from the current mode, and a refreshed list keeps the shuffle mode.
     */
    void refreshGotoModesAndStop(String screenName) {
        // Cleared so that only the EXPAND started by this refresh can satisfy the check below.
        ran.clear();
        // clickMenuItem is used without settle, so the spinner set as the refresh item's action
        // view is still there before the expansion runs. It must be gone once settle has run it.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        settle();
        assertTrue(ran.contains("com.mivorio.dev127586.app859697." + screenName + ".PlaylistManager.action.EXPAND"));
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());

        menu(R.id.goto_current_track);
        // No row has been played at this point, so Go to current track can only show the
        // no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getPlaylist().repeatMode);
        // The shuffle indicator flips between SHUFFLE and SEQUENTIAL. Repeat was just set to OFF,
        // so its indicator steps ONE_TRACK, then ALL_TRACKS, then OFF again.
        indicator(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        indicator(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            indicator(R.id.indicator_repeat);
            assertEquals(mode, audio.get().getPlaylist().repeatMode);
        }
        // Shuffle is turned on before a refresh. The rebuilt list must keep SHUFFLE instead of
        // falling back to the default.
        menu(R.id.shuffle_mode_on);
        menu(R.id.refresh);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, state());
    }

    /** Track info on a live stream's row: the progress dialog, then the station's stats. */
    void showStreamInfo(int row) throws InterruptedException {
        screen.onContextItemSelected(contextItem(screen, row, 6));
        // The progress dialog must show at once, before any background result. The stats dialog
        // replaces it only after waitFor has delivered the fetch.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The title ends with the song the radio server reports, and the stats text carries its
        // bitrate.
        assertTrue(dialogText(R.id.title_text).endsWith(RadioServer.SONG));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    /** Waits (bounded) for background work such as AsyncTasks, delivering results on the main looper. */
    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms each, about 5 s. Each round settles so finished background
        // work posts its result. It returns without failing if the condition never holds, leaving
        // the callers' assertions to report it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            settle();
        }
    }
}
