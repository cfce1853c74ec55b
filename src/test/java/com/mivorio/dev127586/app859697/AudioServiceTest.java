/*
 * Drives AudioService and SoundboardService under Robolectric with the same start intents the
 * screens send, and checks the local broadcasts, foreground notification, audio focus and playlist
 * state that come back. setUp registers every URL with ShadowMediaPlayer as 3000 ms media that
 * takes 100 ms to prepare, and collects every matching local broadcast into received. The tests
 * then move the main looper's clock with idle, so the player steps through preparing, playing,
 * position updates and completion at known times. An AudioService test calls bound first, so the
 * service holds a playlist before any start command arrives; last and lastState read the newest
 * broadcast of an action.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Ends with a dot, so action, extra and class names are built by plain concatenation.
     */
    private static final String PKG = "com.mivorio.dev127586.app859697.";
    /**
     * playlist() gives track i the URL at index i, so a playlist can hold at most three non-asset
     * tracks before the lookup runs past the array.
     */
    private static final String[] URLS = {
            "http://localhost:8000/one.mp3", "http://localhost:8000/two.mp3", "http://localhost:8000/stream"};
    private static final String SOUNDBOARD = PKG + "soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Grows for the whole test; it is cleared only where a test must see the broadcasts of one
     * command alone.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Each URL must be known to ShadowMediaPlayer before a player sets it as a data source.
        // MediaInfo(3000, 100) means a 3000 ms duration and a 100 ms preparation delay, so
        // idle(100) after PLAY reaches Playing and about 3000 ms more reaches the end of the
        // track.
        for (String url : URLS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        // The filter the screens register (Radio243949.onStart).
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PKG + "broadcast.POSITION_CHANGED");
        filter.addAction(PKG + "broadcast.TRACK_CHANGED");
        filter.addAction(PKG + "broadcast.ERROR");
        // A filter must contain every category an intent carries, so adding CATEGORY_DEFAULT still
        // lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so nothing lands in received
        // until the looper runs; last() idles first for that reason.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Builds one track per type under the id and owner class that the notification test expects.
     * An "asset" track points at missing.wav, which the error test expects to fail; every other
     * track takes URLS[i] by position, and descriptions are all null.
     */
    private static Playlist playlist(String... types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio243949/radio_playlist_0", "Radio");
        builder.ownerClassName = PKG + "Radio243949";
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = types[i].equals("asset") ? "missing.wav" : URLS[i];
            titles[i] = "Track " + i;
        }
        return builder.expandTracks(files, titles, new String[types.length], types).build();
    }

    private static Intent intent(String action, Class<?> cls) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
    }

    /**
     * The player type extra is echoed back in STATE_CHANGED, which the first test checks.
     */
    private static Intent play(int index) {
        return intent(PKG + "audio.action.PLAY", AudioService.class).putExtra(PKG + "extra.TRACK_INDEX", index)
                .putExtra(PKG + "extra.PLAYER_TYPE", 3);
    }

    /**
     * Moves Robolectric's paused main-looper clock forward and runs everything that falls due,
     * including ShadowMediaPlayer events and the services' timed work; idle(0) only runs what is
     * already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The last broadcast with this action (after delivering the pending ones), or null. */
    private Intent last(String action) {
        // found is overwritten on each match, so the newest broadcast of the action wins.
        idle(0);
        Intent found = null;
        for (Intent intent : received) {
            if ((PKG + "broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String lastState() {
        // Throws NullPointerException when no STATE_CHANGED has arrived; the error test calls last
        // directly where it expects none.
        return last("STATE_CHANGED").getStringExtra(PKG + "extra.STATE");
    }

    /** Binds as the screens do and hands over the playlist. */
    private ServiceController<AudioService> bound(Playlist playlist) {
        // create() runs onCreate. The binder handed back for the START intent exposes the same
        // instance that controller.get() returns, and the tests keep using that instance.
        // Auto-play is switched off so each test decides with its own PLAY command when playback
        // begins.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        Intent start = intent(PKG + "audio.action.START", AudioService.class).putExtra(PKG + "extra.PLAYER_TYPE", 3);
        AudioService service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.setAutoPlay(false);
        return controller;
    }

    @Test
    public void playsPausesResumesAndStopsWithTheScreensIntents() {
        Playlist playlist = playlist("file", "file", "stream");
        ServiceController<AudioService> controller = bound(playlist);
        AudioService service = controller.get();

        // startCommand takes flags and a start id; each test raises the id with every command it
        // sends.
        controller.withIntent(play(1)).startCommand(0, 1);
        assertEquals("Preparing", lastState());
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(3, last("STATE_CHANGED").getIntExtra(PKG + "extra.PLAYER_TYPE", 0));

        // 100 ms is exactly the preparation delay registered in setUp.
        idle(100);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasCurrentTrack());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(AudioFocus.FOCUSED, service.audioFocus);

        // The service runs in the foreground with notification id 1. The notification's content
        // intent opens the playlist's owner class with fromNotification set, and its channel takes
        // its name from a string resource.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Track 1 (playing)", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PKG + "Radio243949", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.audio_manager_notification_channel), manager.getNotificationChannel(notification.getChannelId()).getName().toString());

        // After 1000 ms of playback the last POSITION_CHANGED carries exactly 1000, while the
        // player's own position may already be a little further on.
        idle(1000);
        assertEquals(1000, last("POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1));
        int position = service.getCurrentPosition();
        assertTrue(position >= 1000);

        // While paused the position must not move, even across 2000 ms of looper time.
        controller.withIntent(intent(service.getPauseAction(), AudioService.class)).startCommand(0, 2);
        assertEquals("Paused", lastState());
        idle(2000);
        assertEquals(position, service.getCurrentPosition());

        // PLAY on the paused item resumes it where it was.
        controller.withIntent(play(1)).startCommand(0, 3);
        assertEquals("Playing", lastState());
        // Robolectric's clock may move a frame or two while the player starts again.
        assertTrue(Math.abs(service.getCurrentPosition() - position) < 100);

        // Stopping clears the current track, reports position -1 and empty now-playing text,
        // leaves the foreground and gives up audio focus.
        controller.withIntent(intent(service.getStopAction(), AudioService.class)).startCommand(0, 4);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped() && !service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioFocus.NO_FOCUS, service.audioFocus);
    }

    @Test
    public void skipAndRewindMoveAndWrap() {
        Playlist playlist = playlist("file", "file", "stream");
        ServiceController<AudioService> controller = bound(playlist);
        AudioService service = controller.get();
        // Starts on the last of three tracks, so both directions have to wrap: skip goes 2 to 0
        // and rewind goes 0 back to 2.
        controller.withIntent(play(2)).startCommand(0, 1);
        idle(100);

        controller.withIntent(intent(service.getSkipAction(), AudioService.class)).startCommand(0, 2);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Preparing", lastState());
        assertEquals("Track 0", service.getNowPlayingText());
        idle(100);
        assertEquals("Playing", lastState());

        controller.withIntent(intent(service.getRewindAction(), AudioService.class)).startCommand(0, 3);
        // The index changes as soon as the command is handled, with no idle in between.
        assertEquals(2, playlist.getCurrentIndex());
        assertSame(playlist.getItem(2), service.getCurrentItem());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        Playlist playlist = playlist("file", "file", "stream");
        ServiceController<AudioService> controller = bound(playlist);
        AudioService service = controller.get();

        // OFF: the last track's end stops.
        controller.withIntent(play(2)).startCommand(0, 1);
        // 3200 ms covers the 100 ms preparation plus the 3000 ms track, so the end of the track
        // has been reached.
        idle(3200);
        assertEquals("Stopped", lastState());

        // ALL_TRACKS: the last track's end wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        controller.withIntent(play(2)).startCommand(0, 2);
        // 100 ms preparation, 3000 ms of track 2 and 100 ms preparation of track 0 add up to 3200,
        // so after 3300 ms track 0 is playing.
        idle(3300);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 0 has played about 100 ms, so its remaining 2900 ms plus a 100 ms preparation ends
        // within 3100 ms and it is playing again.
        idle(3100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // SHUFFLE: another track.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle is set on the playlist itself, and the service reads the mode from there. With
        // three tracks, the next one has to be index 1 or 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        idle(3100);
        assertNotEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void errorsBroadcastAndStop() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 100);
        // Track 1 fails 500 ms into playback, and opening track 2 throws; track 0 is the asset
        // that does not exist.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), failing);
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[2]), new IOException("refused"));
        ServiceController<AudioService> controller = bound(playlist("asset", "file", "stream"));
        AudioService service = controller.get();

        // A MediaPlayer error while playing.
        controller.withIntent(play(1)).startCommand(0, 1);
        // 100 ms preparation plus 500 ms of playback puts the error at 600 ms, inside 700.
        idle(700);
        assertEquals("Cannot play Track 1", last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
        assertFalse(service.hasCurrentTrack());

        // A data source that cannot be opened, and an asset that is not there.
        for (int index : new int[]{2, 0}) {
            received.clear();
            controller.withIntent(play(index)).startCommand(0, 2);
            assertEquals("Cannot play Track " + index, last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
            assertEquals("Stopped", lastState());
        }

        // A bad index does nothing; a PAUSE while stopped answers with the Stopped state.
        received.clear();
        // Index 7 is past the three tracks, and no state broadcast follows.
        controller.withIntent(play(7)).startCommand(0, 3);
        assertNull(last("STATE_CHANGED"));
        controller.withIntent(intent(service.getPauseAction(), AudioService.class)).startCommand(0, 4);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void focusLossPausesAndDuckingKeepsPlaying() {
        ServiceController<AudioService> controller = bound(playlist("file", "file", "stream"));
        AudioService service = controller.get();
        controller.withIntent(play(0)).startCommand(0, 1);
        idle(100);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last focus request ShadowAudioManager recorded, that is the
        // one made when playback started.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        // A transient loss that allows ducking leaves playback running; a full loss pauses it and
        // drops focus.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioFocus.NO_FOCUS, service.audioFocus);
    }

    @Test
    public void soundboardAnswersEachAction() {
        // Built without binding; the playlist is handed over directly. Its foreground notification
        // uses id 2, not AudioService's 1.
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        Playlist playlist = playlist("file", "file", "stream");
        service.setPlaylist(playlist);

        controller.withIntent(intent(SOUNDBOARD + "PLAY", SoundboardService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 0)).startCommand(0, 1);
        // 1100 ms moves the position well past zero, so the reset to 0 on the second PLAY can be
        // seen.
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(AudioFocus.FOCUSED, service.audioFocus);
        // PLAY while playing starts the sound again.
        controller.withIntent(intent(SOUNDBOARD + "PLAY", SoundboardService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 0)).startCommand(0, 2);
        assertEquals(0, service.getCurrentPosition());

        controller.withIntent(intent(SOUNDBOARD + "PAUSE", SoundboardService.class)).startCommand(0, 3);
        assertTrue(service.isPaused());
        // The conditional actions act only in the matching state: each pair here moves paused to
        // playing and back again.
        controller.withIntent(intent(SOUNDBOARD + "PLAY_IF_PAUSED", SoundboardService.class)).startCommand(0, 4);
        assertTrue(service.isPlaying());
        controller.withIntent(intent(SOUNDBOARD + "PAUSE_IF_PLAYING", SoundboardService.class)).startCommand(0, 5);
        assertTrue(service.isPaused());

        // Skip moves index 0 to 1 and rewind moves it back to 0.
        controller.withIntent(intent(SOUNDBOARD + "SKIP", SoundboardService.class)).startCommand(0, 6);
        assertEquals(1, playlist.getCurrentIndex());
        controller.withIntent(intent(SOUNDBOARD + "REWIND", SoundboardService.class)).startCommand(0, 7);
        assertEquals(0, playlist.getCurrentIndex());
        idle(100);

        // The headphones are unplugged: the noisy-audio receiver pauses.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());

        // URL plays the intent's data Uri and shows the TITLE extra as now-playing text.
        controller.withIntent(intent(SOUNDBOARD + "URL", SoundboardService.class).setData(Uri.parse(URLS[2]))
                .putExtra(PKG + "extra.TITLE", "Live")).startCommand(0, 8);
        idle(100);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Live", service.getNowPlayingText());

        controller.withIntent(intent(SOUNDBOARD + "STOP", SoundboardService.class)).startCommand(0, 9);
        assertTrue(service.isStopped());
        assertEquals(AudioFocus.NO_FOCUS, service.audioFocus);
        // Runs onDestroy, which only this test does.
        controller.destroy();
    }
}
