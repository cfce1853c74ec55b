/*
 * Runs a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and turns play, pause, stop, skip and per-track menu choices into start intents for a bound
 * AudioService. Playback news comes back as local broadcasts. AudioServiceReceiver uses them to
 * update the title, time text, seek bar, play/pause buttons and a blinking time display while
 * paused. PlaylistManagerReceiver swaps in playlists that Radio243950_PlaylistManager loads or
 * expands in the background. onStart binds the audio service and registers the receivers, and
 * onStop saves an expandable playlist, unbinds and unregisters them. Setting a track as a
 * ringtone, notification or alarm sound passes through the write-settings and storage permission
 * steps, with pendingRequestCode and pendingTrackIndex carrying the request across them.
 */
package com.mivorio.dev127586.app859697;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's track click and context menu callbacks.
 * refreshPlaylistView hands this activity to the AudioListAdapter it creates, so row taps and row
 * menus come back into onTrackClick, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio243950 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Bundle key for statusText. onSaveInstanceState writes the last title text under it, and
     * onCreate reads it back and shows it again through setTitleText, so a recreated screen keeps
     * its title line.
     */
    private final static String STATUS_TEXT_KEY = "StatusText";

    private MenuItem refreshMenuItem;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon. When
     * false, it removes the item from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Controls whether the row context menu offers the group 4 share entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean shareAllowed = true;
    /**
     * Starts false, so the ringtone entry (group 1) is left out of the row menu and its selection
     * is ignored. When true, the entry also needs hasPhoneRadio.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Starts false, so the group 2 notification-sound entry is neither offered nor acted on.
     */
    private boolean notificationAllowed = false;
    /**
     * Starts false, so the group 3 alarm-sound entry is neither offered nor acted on.
     */
    private boolean alarmAllowed = false;

    /**
     * Dialog id used with showDialog, onCreateDialog and onPrepareDialog for the progress dialog
     * shown while track details load. REQ_SET_ALARM_SOUND has the same value, but that constant
     * only travels as a permission request code and never reaches the dialog calls.
     */
    static final int REQ_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettings.
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * Permission request codes. Each also selects a RingtoneManager type in
     * setRingtoneAfterPermission and onRequestPermissionsResult: 1 maps to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int REQ_SET_RINGTONE = 1;
    private static final int REQ_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_SET_ALARM_SOUND = 3;
    /**
     * Name given to every playlist this screen builds, both in onCreate and in expandPlaylist.
     */
    public static final String PLAYLIST_VERSION = "Radio243950/radio_playlist_1";
    /**
     * File handed to the playlist manager for loading, saving and saving after expansion, and for
     * the load PendingIntent attached to download-and-play requests.
     */
    public static final String PLAYLIST_FILENAME = "Radio243950_playlist.json";
    /**
     * The cache connection switches the cache service to this file each time it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Passed to mergeAndDelete right after the cache service switches to CACHE_FILENAME.
     */
    private static final String CACHED_PLAYLIST_FILENAME = "Radio243950_cache.dat";

    private static final String EVENT_PREFIX = "Radio";
    private static final String APP_NAME = "Radio243950";

    /**
     * Set from Playlist.isExpandable. When true, the playlist comes from the background manager
     * instead of being built from resources, onStop saves it, and onRestart may reload or expand
     * it. Kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item. When false, onCreateOptionsMenu removes the item and
     * refreshMenuItem stays null, so the refresh spinner has nothing to show on.
     */
    private boolean refreshNeeded;
    /**
     * Set by startRefreshAnimation when the menu does not exist yet. onCreateOptionsMenu then
     * starts the spinner once refreshMenuItem is found. Saved across recreation so a running
     * refresh still shows its spinner.
     */
    private boolean progressWhenReady;
    /**
     * When true, track 0 is played once the service is connected or the list view is refreshed.
     * onCreate resets it to false, so only an explicit AutoPlayTrack extra starts playback on
     * launch.
     */
    private boolean autoPlayFirst;
    /**
     * Root of the track info dialog. It is inflated in onCreateDialog for dialog 2, filled by
     * onPrepareDialog, and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Each receiver is non-null exactly while it is registered. onStart only creates and registers
     * one when the field is null, and onStop unregisters it and nulls it, so repeated starts never
     * register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background colour from the toolbar swatch, applied to the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starting tint for the control icons and text. applyToolbarColor overwrites it from the theme
     * or from the swatch text colour.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Shared by all instances of the screen and created once in the static block below.
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentResolver parentResolver;
    /**
     * -1 means no title has been looked up yet. onCreate fills it from
     * AppTitles.getDefaultTitleIndex, and both share paths use it for their fallback text.
     */
    int appNameResId = -1;

    static {
        parentResolver = new MivorioActivity.ParentResolver();
    }

    /**
     * Obtained in onCreate. onStart and onStop register and unregister the three receivers with
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by audioConnection when the service connects, and cleared in onDestroy. Binding is
     * asynchronous, so every user action checks it for null before sending commands.
     */
    private AudioService audioService;

    /**
     * The list this screen shows. It can be replaced by the service's own copy on connect and by
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingTask;

    /**
     * Vertical scroll offset of the track info dialog. Restored from saved state, reset to 0 for
     * freshly fetched info, and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it. When restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text fields of the track info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose field is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private static boolean firstLaunch = true;

    /**
     * serviceBound follows the connection callbacks. bindRequested marks a bindService call that
     * has not connected yet, so onStart does not bind twice. onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Last text passed to setTitleText, kept even when no title view exists. Broadcast handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Blink phase. Each blink tick shows the time view when it is true, hides it when it is false,
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper.
     * Runnables posted through it update views on the main thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 in either field means no ringtone request is pending. Together they carry the request
     * type and track across the write-settings screen and permission dialogs, and every finishing
     * path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation captured in onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Created on first use by showToast and reused, so repeated mode changes update one toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Track to play automatically, or -1 for none. onCreate reads it from the launch intent, and
     * it is consumed on service connect or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views are looked up lazily and cached. onStop nulls titleView and seekBar, and playTrack
     * nulls titleView, so the next access finds the current view again. updatePlaybackUi only
     * rewrites the title while titleView is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;

    /**
     * Uri of the last stream whose stats page could not be read. It is volatile so writes from
     * another thread are seen by the main thread. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The loader currently fetching track details, or null when none is running. It is cancelled
     * on destroy and when the progress dialog is cancelled.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Item whose details are being fetched. It is saved as a Parcelable, so a recreated screen
     * knows a fetch was underway and loads the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;

    /**
     * Null is never new. Any other value is new unless it equals the last uri whose stats page
     * came back unreadable.
     */
    private boolean hasNewHtml(String html) {
        if (html == null) {
            return false;
        }

        // While lastBadHtml is still null, as on a fresh start with no saved state, every non-null
        // uri counts as new.
        return !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file with that name
     * exists under the cache directory. A null or empty name returns false without touching the
     * file system.
     */
    private boolean hasCachedFile(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Background task that reconciles cache entries with the files on disk and with the player's
     * state. It returns true when it changed any entry, and onPostExecute then redraws the list.
     * The activity field must be assigned before execute, because doInBackground reads the
     * playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio243950 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to check, and the task
            // returns false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Check every cached item to sync up its file and state.
                final boolean advancedCacheSupport = NetworkState.isStorageAvailable();
                // Queued entries only start downloading while a network is available.
                final boolean downloadsAllowed = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    // playing is true when the service holds this screen's playlist, even if it is
                    // paused. Otherwise playingItem is the empty item, so no row counts as the
                    // playing one.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, max = activity.playlist.size(); i < max; ++i) {
                        // Checked for every item, so the cancel(true) call in onStop ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);

                                if (ci.cached) {
                                    // File is flagged as cached. Make sure it is.
                                    final boolean cachedFileOk = advancedCacheSupport &&
                                            activity.hasCachedFile(ci.fileName);
                                    // An entry flagged as cached is cleared when storage is
                                    // unavailable or its file is gone. For example, a file deleted
                                    // from the cache directory makes hasCachedFile false, so the
                                    // flag becomes false and changed becomes true.
                                    if (!cachedFileOk) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Item is not flagged as cached. Check to see if it is anyway.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean cachedFileOk = advancedCacheSupport &&
                                                activity.hasCachedFile(ci.fileName);
                                        if (cachedFileOk) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;

                                // Queued entries start downloading only with a network, and only
                                // for items that are downloadable and not live streams. Without a
                                // network they stay queued for a later pass.
                                if (downloadsAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // The cache says something is playing, but the player has moved on.
                                    if (!playing || !isPlayingItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item the service is on gets its live state written after the
                            // checks above. It becomes STREAMING or PLAYING while audio runs and
                            // PAUSED while paused. A stopped player leaves the entry as it is.
                            if (playing && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state =
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(uri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service available, just check the cache.
                    for (int i = 0, max = activity.playlist.size(); i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);

                                if (ci.cached) {
                                    // File is flagged as cached. Make sure it is.
                                    final boolean cachedFileOk = advancedCacheSupport &&
                                            activity.hasCachedFile(ci.fileName);
                                    if (!cachedFileOk) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cachedFileOk = advancedCacheSupport &&
                                            activity.hasCachedFile(ci.fileName);
                                    if (cachedFileOk) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread. The adapter is only told to redraw when the task was not
            // cancelled and something changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect it stores the service, shows any existing playback, reconciles the service's
     * playlist with this screen's, and finally performs a pending automatic play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            // Called before the playlist sync, so the title, time and buttons reflect playback
            // that was already under way.
            updatePlaybackUi();

            // A pause that happened while this screen was stopped sent its broadcast with no
            // receiver registered, so the blink starts here from the service's current state.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list with
                // autoplay off.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // The service's playlist is empty. Give it one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // A playlist already exists for the service. Use it.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // The automatic play runs after the sync, so it plays from the list the service
                // now holds. autoPlayTrack takes precedence over autoPlayFirst, and both are
                // cleared so a later reconnect does not play again. A launch with AutoPlayTrack 2
                // plays track 2 once and then sets the field to -1.
                if (autoPlayTrack >= 0) {
                    // Play the specified track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            // Runs on every connect. The switch happens before mergeAndDelete, and both calls
            // always run in that order.
            cacheService.switchToFile(CACHE_FILENAME);
            cacheService.mergeAndDelete(CACHED_PLAYLIST_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. The other checks
     * run in order and return after the first matching action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev127586.app859697.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name. A missing or unknown
                // value makes Enum.valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                    // Preparing shows the service's now-playing text and the pause button, resets
                    // the seek bar and time to zero, and stops any blink.
                    case Preparing:

                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            // A blink can stop during its hidden phase, so the time view is made
                            // visible again whenever the blink is stopped.
                            if (timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows the no_track text,
                        // which stays visible.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing refreshes title, time and progress through updatePlaybackUi, shows
                    // the pause button, and ends any blink.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts blinking the time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so each row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position comes in the SEEK_POSITION extra and defaults to 0. It always updates
            // the time text, and also the seek bar when one is cached.
            if ("com.mivorio.dev127586.app859697.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app859697.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app859697.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
                return;
            }

            if ("com.mivorio.dev127586.app859697.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A real text is still
                // blanked while the service is stopped and the title is not the no_track text,
                // which matches what the Stopped case does.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTitleText(title);
                return;
            }

            // Track changes are consumed here without any screen update.
            if ("com.mivorio.dev127586.app859697.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The error text replaces the title. A broadcast without a message leaves the title as
            // it was.
            if ("com.mivorio.dev127586.app859697.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart so both ringtone service results arrive here. Each action returns
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev127586.app859697.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service receives the new list only when it has no playlist or is playing
                // this same playlist. A different list that is playing is left alone.
                boolean updateLoadedList = (audioService != null);
                if (updateLoadedList) {
                    Playlist currentPlayingList = audioService.getPlaylist();
                    updateLoadedList = ((currentPlayingList == null) || currentPlayingList.isSamePlaylist(playlist));
                }
                // Repeat is always reset to OFF. Shuffle is read before playlist is replaced, so
                // the old list's shuffle mode carries over to the new one.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaybackMode();

                // The manager hands the loaded list over through a static getter. A null result
                // leaves the screen unchanged.
                Playlist newPlaylist = Radio243950_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Only the load path saves here. The expand path asks the manager to save
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (updateLoadedList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
                return;
            }

            // No saved list could be loaded, so one is expanded from the resource arrays.
            if ("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same hand-over as PLAYLIST_LOADED, but without saving and without the pause blink
            // check. The spinner stops even when the manager returns no list.
            if ("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateLoadedList = (audioService != null);
                if (updateLoadedList) {
                    Playlist currentPlayingList = audioService.getPlaylist();
                    updateLoadedList = ((currentPlayingList == null) || currentPlayingList.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaybackMode();

                Playlist newPlaylist = Radio243950_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updateLoadedList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Only ERROR_EXPANDING has an effect, which is to stop the spinner. A status string
            // that is not a PlaylistStatus name makes valueOf throw.
            if ("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track being played selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no playlist, the new
        // one is handed over directly without index matching.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlayingList = audioService.getPlaylist();
            if (currentPlayingList != null) {
                Playlist.ensureLoaded();
                // Both callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new list itself. Index matching is skipped only when the
                // service already holds that object.
                if (!currentPlayingList.isSameObject(playlist)) {
                    // When the service plays a different playlist, the method returns without
                    // changing the service.
                    if (!currentPlayingList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's current index is valid and points at the item being played,
                    // that same number is reused in the new list. For example, index 4 in the old
                    // list selects index 4 in the new one.
                    int nowPlayingIndex = currentPlayingList.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new list, first with indexOf
                    // and then by uri. For example, an item at 4 that moved to 5 after reloading
                    // gives 5.
                    if ((nowPlayingIndex == -1) || !AudioItem.areSame(currentPlayingList.getItem(nowPlayingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // Copies the service's playback state onto the new list.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the service's position every 1000 ms while it plays. It reposts itself only while
     * isPlaying is true, so after a pause it stops until updatePlaybackUi posts it again. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setTimeText(TimeFormat.format(value));
                    } else {
                        // Here value is -1, and ProgressBar.setProgress clamps it to the bar's
                        // minimum.
                        seekBar.setProgress(value);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        final int progressDelay = 1000;
                        seekBar.postDelayed(this, progressDelay);
                    }
                } else {
                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        setTimeText(TimeFormat.format(value));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        final int progressDelay = 1000;
                        timeView.postDelayed(this, progressDelay);
                    }
                }
            }
        }
    };

    /**
     * The runnable flips the time view's visibility on each tick. The Paused case starts it, and
     * the Preparing, Stopped and Playing cases stop it and force the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243950_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Radio243950.EVENT_PREFIX;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Settings.System.canWrite is checked again instead of trusting the result code. When it is
     * granted and a request is pending, the flow goes on to the storage permission step. When it
     * is refused, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                boolean valid = (pendingRequestCode != -1) && (pendingTrackIndex != -1);
                if (valid) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including REQ_WRITE_SETTINGS, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // The play button always hands this screen's playlist to the service first. The track
        // index is the playlist's current index as it is, and 0 only when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", index);
                i.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
                startService(i);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_PREFIX, "Play", APP_NAME);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // If the service is playing this list, prev sends the rewind action. Otherwise only
            // the local selection moves back and the rows redraw, without starting playback.
            if (isPlaylistPlaying()) {
                Intent i = new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio243950.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Mirrors prev. It sends the skip action to an active service, or otherwise moves the
            // local selection forward with MANUAL as the reason.
            if (isPlaylistPlaying()) {
                Intent i = new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio243950.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
            // the mode counts as OFF, so a press still selects ONE_TRACK, tells the service and
            // saves the preference.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this screen's list, then stores its enum name under
     * REPEAT_MODE. The menu items pass a null message, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is on disk when this returns.
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The mode is written to this screen's list and to the service's list object, which may be the
     * same instance. It is stored under PLAYLIST_MODE, and the service gets no separate call.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Order of sources: this screen's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio243950_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The control bar is inflated into the stub before the buttons are looked up, so
            // buttons from radio_controls can be found.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is required by the layout; later code calls getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppTitles.getDefaultTitleIndex(this);
        }

        // Becomes true when the restored state shows a track info dialog or an unfinished fetch.
        boolean gettingTrackInfo = false;

        // State is restored before the playlist is loaded, because showingTrackInfo and
        // gettingTrackInfo decide the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Restoring the uri keeps a stream already known to be unreadable from being fetched
            // again after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent started = getIntent();
        if (started != null && savedInstanceState == null) {
            // Without the extra this is -1, meaning no track to autoplay. The value is consumed on
            // service connect or in refreshPlaylistView. A recreated screen does not read it again.
            autoPlayTrack = started.getIntExtra("AutoPlayTrack", -1);
            started.getBooleanExtra("fromNotification", false);
        }

        // Automatic play of the first track is switched off on every creation, so only an explicit
        // AutoPlayTrack starts playback.
        autoPlayFirst = false;

        // If the manager is already loading, no second load starts. The screen only restores its
        // flags and, while expanding, shows the spinner; the result arrives later as a broadcast.
        if (!Radio243950_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio243950_track_types, R.array.Radio243950_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean useMaxAge = !showingTrackInfo && !gettingTrackInfo;
                // 86,400,000 ms is 24 hours. While track info is shown or being fetched, the
                // maximum age passed is 0 instead.
                final long PLAYLIST_REFRESH_INTERVAL = 86400000;
                loadPlaylist(useMaxAge ? PLAYLIST_REFRESH_INTERVAL : 0);
            } else {
                // A list that cannot be expanded is built at once from four resource arrays, and
                // the rows are drawn immediately without any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_VERSION;
                builder = builder.fromResources(this,
                        R.array.Radio243950_track_files,
                        R.array.Radio243950_track_titles,
                        R.array.Radio243950_track_descriptions,
                        R.array.Radio243950_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated screen keeps the flags restored from its state. Only a fresh start
            // recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio243950_track_types, R.array.Radio243950_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio243950_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adWrapper);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the theme's foreground colour tints the controls until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adWrapper);
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch, and drops the item and service references.
        // Unbinding already happened in onStop.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows the track details. Both OK and cancel clear showingTrackInfo, so the
            // dialog is not reopened after the screen is recreated.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case REQ_GET_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and discards the dialog,
                // so the next request builds a fresh one. It does nothing when no loader is
                // running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(REQ_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a refresh started before the
        // menu existed, its spinner starts now that the item has been found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Radio243950.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView returns the list to
                // the same row after the refresh.
                saveScrollPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_PREFIX, "Refresh", APP_NAME);
                return true;

            // The repeat items are consumed only when a playlist exists. Otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            // When the service has a track, the share text is listening_to with the now-playing
            // text, plus the uri for a remote item, for example the text, a space and then the
            // uri. Otherwise the playlist's current item is described. If both give an empty
            // string, the fallback names the app title.
            case R.id.share:
                String status = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) &&
                            nowPlayingItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }

                        status += nowPlayingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Report the current item of the list.
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(i);

                return true;

            // The shuffle items break instead of returning, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The visible row is saved on every pause, so the next refresh can scroll back to it.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the details dialog, each optional section (artist, album, year, stream stats,
        // description) shows its heading, separator line and text only when its field is
        // non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    view.setText((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the pending layout pass has measured
                            // the new description. The offset is the saved one after recreation,
                            // and 0 for freshly fetched details.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == REQ_GET_TRACK_INFO) {
            AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) // The item is a Shoutcast stream.
                {
                    // For live streams, metadata is fetched only when the uri differs from the
                    // last one whose stats page was unreadable. Radio243950_TrackSourceListener sets
                    // lastBadHtml to that uri, so asking again for that stream shows the dialog with no
                    // stats.
                    if (this.hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask loader = new MetadataFetchTask(new Radio243950_TrackSourceListener(this, item));
                        trackInfoLoader = loader;
                        loader.execute(item.uri);
                    } else {
                        // A uri that already failed once shows the dialog at once with empty stats
                        // instead of fetching again.
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    // An ordinary audio file. Get its tags.
                    trackInfoItem = item;
                    // The tags arrive on the main thread and Radio243950_TrackInfoListener shows
                    // them.
                    TrackInfoCallback callback = new Radio243950_TrackInfoListener(this, item);

                    // Asset paths are joined with the playlist folder. A folder audio with uri
                    // song.mp3 gives audio/song.mp3, and a null or empty folder uses the uri as it
                    // is. playlist must be non-null here.
                    if (item.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        trackInfoLoader = loader;
                        try {
                            AssetManager mgr = getAssets();
                            String url = item.uri;
                            String dir = playlist.folder;
                            String path = ((dir != null) && !"".equals(dir)) ? (dir + "/" + url) :
                                    url;
                            AssetFileDescriptor afd = mgr.openFd(path);
                            loader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio243950_TrackInfoErrorNotifier(this));
                            }
                        }
                    } else {
                        NetworkInfoLoader loader = new NetworkInfoLoader(callback);
                        trackInfoLoader = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(REQ_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state immediately, then does all view work in a runnable posted through the
     * main-thread handler, so the loaders can call it from any thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(REQ_GET_TRACK_INFO);
                    String title;
                    String shoutcast;

                    // Stats are used only when they are non-null and not the ListenerStats.empty()
                    // instance, compared by reference.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line. An
                        // item Radio with song Tune gives Radio, two line separators, then Tune.
                        title = (stats.getSongTitle().length() > 0) ?
                                item.title + newline + newline + stats.getSongTitle() :
                                item.title;

                        // A non-zero status reads as online and zero reads as offline. The stats
                        // section is five lines: status, listeners, peak, maximum and bitrate.
                        String status = getString(stats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, stats
                                .peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, stats
                                .maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, stats.bitrate);

                        shoutcast = status + newline +
                                listeners + newline +
                                peakListeners + newline +
                                maxListeners + newline +
                                bitRate;
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog, because onPrepareDialog reads them
                    // while the dialog opens.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers another
        // expansion, SAVED reloads the file with a 24-hour maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio243950_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long PLAYLIST_REFRESH_INTERVAL = 86400000;
                loadPlaylist(PLAYLIST_REFRESH_INTERVAL);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running, so its presence alone tells onCreate a
        // fetch was underway.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last known value is kept and not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent i = new Intent("com.mivorio.dev127586.app859697.audio.action.START", null, this,
                        AudioService.class);
                i.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app859697.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app859697.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app859697.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app859697.broadcast.ERROR");
            // The default category does not block broadcasts sent without categories, because
            // matching only requires the intent's categories to appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app859697.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows current playback right away when the service is already connected. Otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev127586.app859697" +
                ".AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist to disk.
        if (playlistExpandable && !Radio243950_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending at stop is undone too, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use instead of being kept across the stop.
        titleView = null;
        seekBar = null;
        // Clears the spinner and progressWhenReady, so a restart does not show a stale refresh.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgcolor, int textcolor) {
        // A bgcolor of -1 means no swatch colour and leaves the control bar's background as it
        // was. textcolor -1 makes applyToolbarColor fall back to the theme.
        if (bgcolor != -1) {
            toolbarColor = bgcolor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textcolor);
    }

    /**
     * Chooses primaryColor from the override, or from the toolbar theme's foreground when the
     * override is -1. It then tints the play, pause and stop icons with SRC_IN and colours the
     * title and time text.
     */
    private void applyToolbarColor(int colorOverride) {
        if (colorOverride == -1) {
            int id = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, primaryColor keeps its previous value.
            if (id != 0) {
                primaryColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemeStyle(this, id));
            }
        } else {
            primaryColor = colorOverride;
        }

        secondaryColor = primaryColor;
        // secondaryColor starts equal to primaryColor and is replaced by a tint of it when the
        // toolbar theme resolves.
        int id = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeAttrs.getTintedColor(ThemeAttrs.getThemeStyle(this, id), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTitleText(String text) {
        // The text is recorded even when no title view exists, so it can be saved and shown again
        // later.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_PREFIX, "Play", APP_NAME);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action and the track position as its item id;
        // onContextItemSelected reads both back. Nothing is added for an invalid position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry also requires a phone radio, since setRingtone refuses ringtones on
        // devices without one.
        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position. An id of -1 goes to the superclass.
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound type needs the write-settings permission first. Without it,
            // requestWriteSettings records the request and opens the system settings, and
            // onActivityResult resumes it.
            case 2: {
                // Notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQ_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(REQ_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }

            case 3: {
                // Alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQ_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(REQ_SET_ALARM_SOUND, index);
                    }
                }
                break;
            }

            case 1: {
                // Ringtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQ_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQ_SET_RINGTONE, index);
                    }
                }
                break;
            }

            // Shares a description of the chosen row. If the description is empty, it falls back
            // to listening_to with the app title.
            case 4: {
                // Share.
                if (shareAllowed) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
                            }

                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");

                            i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Radio243950.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio243950.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }

            // Pause and stop only act when the service plays this list and the row is its current
            // track.
            case 16: {
                // Pause.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
                        .getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }

            case 17: {
                // Stop.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
                        .getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }

            // For the current track, the service's position is reset and the cached progress is
            // set to 0. For any other row only the cached progress is cleared, which needs a bound
            // cache service.
            case 18: {
                // Reset the playback position.
                if (audioService != null && playlist != null) {
                    boolean shouldNotifyDataSetChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        shouldNotifyDataSetChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        shouldNotifyDataSetChanged = true;
                    }

                    if (shouldNotifyDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Play.
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_PREFIX, "Play", APP_NAME);
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(REQ_GET_TRACK_INFO);
                    }
                }
                break;
            }

            // Downloads the item and then plays it. The play command is wrapped in a PendingIntent
            // for the cache to fire after the download, with the playlist id, manager key prefix,
            // optional title and a PendingIntent that loads PLAYLIST_FILENAME.
            case 11: {
                // Download to the cache and play when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and request codes are shared, and
                        // extras do not count in that comparison.
                        int requestCode = IdGenerator.next();
                        final Playlist p = playlist;
                        final String title = audioItem.title;

                        Intent i = new Intent("com.mivorio.dev127586.app859697.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        i.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", index);
                        i.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            i.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_ID", p.id);
                        }
                        i.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio243950_PlaylistManager.getKeyPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            i.putExtra("com.mivorio.dev127586.app859697.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio243950_PlaylistManager.createLoadIntent
                                (this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        i.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent startIntent = PendingIntent.getService(this, requestCode, i, 0);
                        if (startIntent != null) {
                            // A bound cache service downloads directly. Otherwise the cache
                            // service is started with the DOWNLOAD action, AUTOPLAY true and the
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                        startIntent);
                            } else {
                                // Start the default caching service.
                                Intent sendIntent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", audioItem
                                        .uri);
                                sendIntent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", true);
                                sendIntent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY_INTENT", startIntent);
                                this.startService(sendIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_PREFIX, "Play", APP_NAME);
                        } else {
                            Toast.makeText(Radio243950.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only. Live streams and items that are not downloadable are skipped, and an
            // unbound cache is started with AUTOPLAY false.
            case 12: {
                // Download to cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        if (cacheService == null) {
                            // Start the default caching service.
                            Intent sendIntent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            sendIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", audioItem
                                    .uri);
                            sendIntent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", false);
                            this.startService(sendIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs a bound cache service. Without one, nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Deletes the cached file, starting the cache service with the DELETE action when it
            // is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            // Start the default caching service.
                            Intent sendIntent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            sendIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", audioItem
                                    .uri);
                            this.startService(sendIntent);
                        } else {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void playTrack(int index) {
        // The current index is set even when no service or adapter is available, so the selection
        // still moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        // Plays only when the adapter returns an item and the service is connected. It hands over
        // the playlist with autoplay off and starts the play action for this index.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", index);

            startService(i);
            // Nulling titleView makes the following updatePlaybackUi reload the title from the
            // service.
            titleView = null;
            // If the service has not connected yet, the same play intent is used to bind.
            // onServiceConnected then brings the screen up to date.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    void updatePlaybackUi() {
        // Acts only when the service holds this screen's playlist. Without a current track the
        // time shows 0:00, and the buttons always follow isPlaying.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int value = audioService.getCurrentPosition();

                if (value != -1) {
                    setTimeText(TimeFormat.format(value));
                } else {
                    setTimeText("0:00");
                }

                // While playing, the progress updater is posted 1000 ms later. From then on it
                // reposts itself until playback stops.
                if (audioService.isPlaying()) {
                    final int progressDelay = 1000;
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, progressDelay);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when audio is playing from this screen's playlist; in every
        // other case the play button shows. Exactly one of the two is visible.
        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private static String getEventPrefix() {
        // Evaluates to radio_event.
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds the same playlist as this screen, whether it is playing,
        // paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds an empty template with this screen's name and modes, and places it in the manager
     * before the service starts. The EXPAND intent carries the four resource array ids and asks
     * for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio243950_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_VERSION;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Playlist playlistTemplate = builder.build();

        Radio243950_PlaylistManager.setPlaylist(playlistTemplate);

        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio243950_track_files);
        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio243950_track_titles);
        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio243950_track_descriptions);
        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio243950_track_types);
        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * maxAge is in milliseconds. onCreate passes 24 hours normally and 0 while track info is
     * involved, and onRestart passes 24 hours. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.action.LOAD", null,
                this, Radio243950_PlaylistManager.class);
        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(i);
    }

    /**
     * The current playlist, which may be null, is placed in the manager before the SAVE action
     * starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.action.SAVE", null,
                this, Radio243950_PlaylistManager.class);
        i.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio243950_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and reused after that, receiving only the new
        // playlist. The saved row is restored in both cases.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio243950);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The pending track plays only when the service is stopped, or paused on another
            // playlist. It is cleared either way, so a paused session of this same list is not
            // interrupted. Without a service, nothing is consumed here and onServiceConnected
            // handles it.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // The checks run in order: external storage is mounted, a playlist exists, and the index
        // points at an item. Live streams are refused, and so are ringtones on devices without a
        // phone radio.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Radio243950.this, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio243950.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, playlist folder and ringtone type are sent to SetRingtoneService.
                    // Its result comes back to SetRingtoneReceiver.
                    Intent i = new Intent(Radio243950.this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(i);
                } else {
                    Toast.makeText(Radio243950.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio243950.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Radio243950.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resid;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. The shown callers pass only these three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resid = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resid = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                resid = R.string.ringtone;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        // Saves the first fully visible row, or 0 when none is. It also stores the playlist's
        // state and current track, in this activity's own private preferences.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
            edit.putInt("listIndex", listIndex);
            if (playlist != null) {
                edit.putString("playerState", playlist.state.name());
                edit.putInt("currentTrack", playlist.getCurrentIndex());
            }
            edit.commit();
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // Only the row index is read back, defaulting to 0 when nothing was saved.
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            // Without a title, the uri alone is used, remote or not, and artist, album and year
            // are ignored.
            if ((title == null) || (title.length() == 0)) {
                String text = audioItem.uri;

                if ((text != null) && (text.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                nowPlayingText = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Present details go in parentheses, separated by commas. A title Song with artist
                // A and year 1999 but no album gives Song (A, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Remote items get their uri appended after a space.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
        }

        // A result is wrapped in the listening_to string; with neither title nor uri it is empty.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    private void setRingtoneAfterPermission(int reqCode, int trackIndex) {
        // The request is recorded first, so the dialog callbacks and onRequestPermissionsResult
        // can find it.
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission has not been granted. Explain why it is needed if the system asks for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions
                                                (Radio243950.this,
                                                        new String[]{
                                                                Manifest
                                                                        .permission
                                                                        .WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Request the permission. It will be handled by onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        } else {
            // Permission has already been granted.
            switch (reqCode) {
                case REQ_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share one listener, which tells them apart by the which argument. A cancel
        // by back or outside tap goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Maps the request code to a sound type and uses pendingTrackIndex for the track. An empty
        // grantResults array, as when the request is cancelled, sets nothing.
        int ringtoneType;

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQ_SET_RINGTONE: {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            }

            case REQ_SET_NOTIFICATION_SOUND: {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            }

            case REQ_SET_ALARM_SOUND: {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then explains why write-settings access is needed. OK opens the system
     * write-settings page for this package, and the answer returns to onActivityResult as
     * REQ_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int reqCode, int trackIndex) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app859697"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Below that the check always passes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                .TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone radio. Only PHONE_TYPE_NONE counts
        // as none.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startRefreshAnimation() {
        // If the menu has not been created yet, progressWhenReady is set instead, and
        // onCreateOptionsMenu starts the spinner later.
        boolean waitingForMenu = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            waitingForMenu = false;
        }

        progressWhenReady = waitingForMenu;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view puts the plain refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio243950.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
