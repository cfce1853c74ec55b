/*
 * Shows a radio playlist in a RecyclerView, drives an AudioService for playback and an
 * AudioCacheService for downloads, and turns the service's local broadcasts into button, title,
 * elapsed-time and seek-bar updates. onStart binds the audio service and registers three
 * receivers, and onStop unbinds, unregisters and saves, so service calls check audioService for
 * null. The playlist field is built from resource arrays in onCreate or loaded and expanded by
 * Radio243952_PlaylistManager, whose broadcasts replace it and hand it to the service. Context
 * menu actions set ringtones after a write-settings then storage permission chain, share text,
 * manage downloads and open a track info dialog fed by background loaders.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio243952 extends MivorioActivity implements View.OnClickListener,
                                            AudioListAdapter.OnTrackClickListener,
                                            AudioListAdapter.OnTrackContextMenuListener
{

    private static boolean firstRun = true;

    /**
     * One resolver shared by every instance of this class; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static MivorioActivity.ParentResolver parentCheck = new MivorioActivity.ParentResolver();

    /**
     * Background color from onToolbarSwatchReady, painted onto the music_controls layout; it is
     * only set when that callback gets a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and, on recreation, put back into the title before the service reports
     * anything. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; callers
     * test it for null because broadcasts, clicks and loader callbacks can arrive before the
     * binding completes or after the activity stops.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection's callbacks; true between its connect and disconnect.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete actions fall back to starting AudioCacheService
     * with an intent, and cancelling a download does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so its loop stops at the next isCancelled
     * check.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Inflated in onCreateDialog for id 2; onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingItem;
    /* package */ TrackInfoLoader infoTask;
    /* package */ volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist that needs expanding; decides in onCreate
     * between a manager load and a direct build, and gates the save in onStop and the reload in
     * onRestart. It is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateAdapter starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Its adapter is created lazily by updateAdapter, so getAdapter() can be null until a playlist
     * exists; the redraw paths check for that.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to keep the list position under the
     * "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh item, or null before the menu exists or when refresh was removed;
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is found. Saved as "StartProgressWhenActionReady" so an expansion running
     * across recreation keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the menu; set true for expandable playlists and saved
     * as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /* package */ boolean showingTrackInfo;

    /**
     * The list this screen shows. The service connection may swap it for the service's own object
     * when isSamePlaylist matches, so both then share the current index and state.
     */
    private Playlist playlist;
    private AudioCacheApi dialogHelper;

    /**
     * Looked up on first use; onStop drops it so the next lookup finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null on purpose: updatePlaybackUi writes
     * the service's now-playing text only while this is null, so clearing it forces the title to
     * be refreshed.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /* package */ int appNameResId = -1;
    /**
     * -1 means no request pending. Set together with pendingItemPosition and cleared together, so
     * the request survives the rationale dialog, the system settings screen and the permission
     * callback.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position of the item being set; -1 when none is
     * pending.
     */
    private int pendingItemPosition = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColors, which onCreate runs with -1 and onToolbarSwatchReady runs
     * with the swatch's foreground color.
     */
    private int tintColor = -536870913;
    /**
     * Derived from tintColor by applyToolbarColors through the toolbar theme's getTintedColor.
     */
    private int controlColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only while this is false.
     */
    private boolean serviceConnected = false;
    /**
     * True from a bindService call until onStop; with serviceConnected it stops onStart from
     * binding twice and tells onStop that unbindService is needed even if the connection has not
     * arrived yet.
     */
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handlers; the ringtone entry also
     * needs hasTelephony().
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu as an always-shown action; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Current phase of the blink; the titleBlinker runnable flips it on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper;
     * showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both a playlist and the service are present; -1 means none. Read from
     * the launch intent on a fresh start and consumed by the service connection or updateAdapter,
     * whichever runs with both present.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service object comes from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // Refreshes buttons, title and time right away from the service's state, before the
            // playlist hand-off below.
            updatePlaybackUi();

            // Reconnecting to a service that is paused on this playlist resumes the blinking
            // elapsed time.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Hand-off: a service with no playlist or an empty one is given ours; one whose list
            // matches by isSamePlaylist gives us its object instead, so the list shows the
            // service's current track. A service playing a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // If the contents of the playlist matches, replace playlist with the
                    // one from the service.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the same service object so the rows reflect its
                    // current index and state.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Playlist is set. If we should refresh or auto-play, do so ...
                if (autoPlayTrack >= 0) {
                    // A launch-requested track wins over pendingRefresh; both are cleared so
                    // updateAdapter does not start a second play.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchToFile runs before mergeAndDelete, so entries from Radio243952_cache.dat are
            // merged while audio_cache.dat is the selected file.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio243952_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            dialogHelper = null;
        }
    };

    /* package */ BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each titleBlinker tick flips the elapsed-time view between visible and invisible;
            // startBlinking runs it while paused and stopBlinking halts it and leaves the view
            // visible. Nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reschedules itself every 1000 ms only while the service reports
            // playing, so it stops on pause or stop; updatePlaybackUi posts it again. A position
            // of -1 from the service is shown as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Title "Song", album "A", no artist and year "1999" give
     * "Song (A, 1999)". A remote item also gets " " plus its uri. With no title the uri alone is
     * used. The result is wrapped in listening_to; with neither title nor uri it is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // More examples: album "A" and artist "B" with no year give "Song (A, B)"; only
                // year "1999" gives "Song (1999)"; with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) name += ", " + artist;
                        if (hasYear) name += ", " + year;
                    }
                    else if (hasArtist) {
                        name += artist;
                        if (hasYear) name += ", " + year;
                    }
                    else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                // A remote item adds a space and its uri, for example "Song (A) u" for uri "u";
                // name is non-empty here, so the space is added.
                if (item.isRemote()) {
                    if (name.length() > 0) name += " ";
                    name += item.uri;
                }

                text = name;
            }
            else {
                // Without a title the uri is used as is, with no parentheses and no remote check;
                // a null or empty uri leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text returns "" rather than a wrapped empty string, so the share paths can
        // substitute the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request, then takes one of three paths: with WRITE_EXTERNAL_STORAGE already
     * granted it sets the sound at once and clears the record; if the system wants a rationale it
     * shows a confirm dialog first; otherwise it asks directly. requestType 1, 2 and 3 mean
     * ringtone, notification and alarm, and it doubles as the permission request code that
     * onRequestPermissionsResult switches on. onActivityResult also calls it as the second step
     * after write-settings access is granted.
     */
    private void requestRingtonePermission(int requestType, int itemPosition) {
        pendingPermissionRequest = requestType;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, so it is still the requestType recorded above.
                                        ActivityCompat.requestPermissions(Radio243952.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, drops the recorded
                                        // request so nothing runs later.
                                        pendingPermissionRequest = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Back or a touch outside the dialog drops the request the same
                                // way.
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // We already have the required permission so we do what was originally requested.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks Radio243952_PlaylistManager to load the saved JSON playlist, refusing data older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * PlaylistManagerReceiver; the second makes the activity expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.action.LOAD", null, this, Radio243952_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", "Radio243952_playlist.json");
        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Fills the track info fields from an item and optional listener stats, then swaps the
     * progress dialog for the info dialog. infoTask and pendingItem are cleared first, so the
     * progress dialog's cancel handler and onSaveInstanceState no longer see a fetch in progress.
     * The dialog work is posted to handler so it runs on that handler's thread whichever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is shown
                    // so the two do not overlap.
                    Radio243952.this.removeDialog(3);

                    String shoutcast;

                    // Stats that are null or the ListenerStats.empty() instance, compared by
                    // reference, give a title without song and no listener section.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");

                        // The song title, when present, follows the title after a blank line, for
                        // example "Title" + eol + eol + "Song".
                        trackInfoTitle = item.title;
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle += eol + eol + stats.getSongTitle();
                        }

                        // Each line ends with the line separator except the bitrate, so the block
                        // has five lines with no trailing break; the first says online for a
                        // nonzero status and offline for 0.
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                stats.currentListeners,
                                stats.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate,
                                stats.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // These are blanked rather than kept from an earlier track, so onPrepareDialog
                    // hides the artist, album and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track starts at the top; onSaveInstanceState updates this while the
                    // dialog is open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The first showDialog(2) builds the dialog in onCreateDialog; every call then
                    // runs onPrepareDialog, which copies these fields into the views.
                    Radio243952.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist (the same
     * object after a hand-off), then stores its name under "PLAYLIST_MODE" in getPrefs(). The
     * toast only appears for a non-empty message, so the menu items that pass null change the mode
     * silently.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the shuffle mode so we can remember it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlayMode for repeat: the service gets the mode through setRepeatMode, the
     * activity's playlist by field, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode so we can remember it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only with the cache service bound, a non-empty file name and that file present in the
     * service's cache directory; CacheStatusTask uses it to decide whether a cache entry still has
     * its file.
     */
    private boolean isCachedFileValid(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A url counts as new unless it equals lastBadHtml; with lastBadHtml null every non-null url
     * is new. onPrepareDialog uses this to skip the metadata fetch for the url stored in
     * lastBadHtml and show the item with empty stats.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * One listener serves both buttons, so it must tell OK from Cancel by the which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause are shown in turn: pause only when the caller says playing and the service is
     * on this playlist, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping the service on the track
     * it is playing. A service list that is a different object and fails isSamePlaylist makes the
     * method return without touching the service. Otherwise the current index is chosen: the
     * service list's index if its item still equals the service's current item, else the current
     * item's position in the new list by indexOf, then by uri. Example: service index 4 now holds
     * another item and the current item sits at 2 in the new list, so the new list gets index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips the matching and just receives the new one below.
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // -1 or a stale index, where the item there is no longer the service's current
                    // item, triggers the search; a service with no current item ends with -1,
                    // which leaves the new list's index alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the adapter shows the right state for the
                // new list.
                newPlaylist.state = audioService.getState();
            }
            // Reached also when the service had no playlist, so such a service gets the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of the permission chain on Android M and up: records the request, asks for
     * confirmation, and on OK opens the system screen where the user allows this package to modify
     * system settings. That screen returns to onActivityResult with request code 50, which
     * continues with requestRingtonePermission when access was granted.
     */
    private void requestWriteSettingsPermission(int requestType, int itemPosition) {
        pendingPermissionRequest = requestType;
        pendingItemPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri selects which app's switch the settings screen
                                // shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app859697"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemPosition = -1;
                    }
                }
        );
    }

    /**
     * Applies a foreground color to play, pause, stop, the title and the time. -1 means take the
     * toolbar theme's foreground color; if the theme attribute is missing (resource id 0)
     * tintColor keeps its previous value. SRC_IN replaces the icons' colors with tintColor while
     * keeping their alpha, so only the shapes show.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemeStyle(this, resId));
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }
        // controlColor starts as tintColor and is then tinted by the theme when the attribute
        // resolves.
        controlColor = tintColor;

        int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            controlColor = ThemeAttrs.getTintedColor(ThemeAttrs.getThemeStyle(this, resId), tintColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(tintColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the item at position as ringtone, notification or alarm sound through
     * SetRingtoneService, which receives the item, the playlist folder and the RingtoneManager
     * type. It refuses with a toast when external storage is not mounted, there is no playlist,
     * the position is invalid, the item is a live stream, or a ringtone is requested on a device
     * without telephony. The outcome comes back as SetRingtoneService broadcasts on
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; if the layout has no time view the text is
     * dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects index in the playlist and, when the adapter has an item there and the service
     * exists, hands the playlist to the service and sends a play intent carrying the index.
     * startService keeps the service running apart from the binding; the binding is made here if
     * missing so UI updates follow. With no item or no service only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Make sure the audio service is playing the correct playlist
            // and that autostart is off so we don't get duplicate requests.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Now send the message requesting the track be played.
            Intent msgIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            msgIntent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", index);
            startService(msgIntent);

            // Cleared so updatePlaybackUi, run here or on connection, writes the new track's
            // now-playing text.
            trackTitleView = null;

            // bindService reuses msgIntent, whose action is the play action; binding is only
            // started when no connection exists.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so it survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through Radio243952_PlaylistManager. An
     * empty descriptor with name, modes and owner class is published as the manager's current
     * playlist, and the resource ids tell the manager which arrays to read. The manager saves the
     * result to the JSON file and announces PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both
     * stop the refresh animation started here.
     */
    private void expandPlaylist() {
        // Automatically expand playlist
        Intent msgIntent = new Intent("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio243952_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio243952/radio_playlist_3";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlayMode();
        // Repeat starts OFF while shuffle carries over from getPlayMode, matching the values the
        // receiver applies after loading.
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        // Published before startService so the descriptor is in place when the manager handles
        // EXPAND.
        Radio243952_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243952_track_files);
        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243952_track_titles);
        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243952_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243952_track_types);
        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", "Radio243952_playlist.json");
        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards swaps its playlist, then restores the saved
     * scroll position. With the service present it consumes a pending autoPlayTrack or
     * pendingRefresh: the track is started only if the service has a current track, or it is
     * paused on a different playlist. Example: service paused on another list and autoPlayTrack 2
     * plays track 2; an idle service with no track and not paused plays nothing, yet autoPlayTrack
     * is still cleared.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create the adapter if it doesn't exist.
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio243952);
            recyclerView.setAdapter(adapter);
        }
        else {
            // Replace the playlist in the existing adapter so it doesn't lose its position.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.hasCurrentTrack() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh nothing more is done, which also leaves pendingRefresh
                // false.
                if (!pendingRefresh) {
                    return;
                }
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.hasCurrentTrack() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * Settings file opened by a fixed name; holds "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app859697.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode from the activity's playlist, else from the service, else SEQUENTIAL when
     * neither exists yet.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * getPreferences is private to this activity class, unlike getPrefs; a missing "listIndex"
     * scrolls to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position, plus the playlist's state name and current index when a playlist
     * exists; onPause and the refresh action call it. The current index can be -1 when no track is
     * selected.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // With no row fully visible, the top is saved instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The view is made visible after stopping, because the blink may have stopped in its invisible
     * phase; nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares by isSamePlaylist, not identity, so a copy of the same list loaded by the manager
     * still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings grant, so it returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar and time back to zero, looking up the seek bar if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE makes this false, which
     * blocks ringtone setting and hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only or removed storage
     * gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh_progress view in place of the refresh icon; before the menu exists it only
     * sets startProgressWhenReady so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Syncs controls with the service when it is on this playlist: the title only while
     * trackTitleView is null, the time from the current position, and the progress updater when
     * playing. Without a current track the time shows "0:00". Nothing changes while the service
     * plays another list.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the manager's current one and asks it to write the JSON
     * file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.action.SAVE", null,
                this, Radio243952_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", "Radio243952_playlist.json");
        Radio243952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio243952");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Item ids carry the playlist position and group ids the action: 6 track info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. An invalid
        // position gets no menu items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of activities that may be this one's parent, from the activity_000_classes
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            // Granted access with a recorded request continues with the storage permission step;
            // refused access drops the request.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingItemPosition);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemPosition = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play restarts the playlist's current index on the service, 0 without a playlist. Prev
        // and next go through the service only when it plays this playlist; otherwise they just
        // move the local selection and redraw the list. Shuffle toggles between SEQUENTIAL and
        // SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio243952");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // With no playlist the cycle starts from OFF, so the press asks for ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateTrackContextMenu; -1 marks an item
        // that carries none and goes to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is kept in pendingItem and the progress dialog opens;
        // onPrepareDialog for id 3 then starts the loader for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        // Set by the play-starting actions (11 when a PendingIntent was made, 14 and 15) so the
        // play event is logged once after the switch.
        boolean logPlay = false;
        switch (groupId) {
            // Groups 1 to 3 need write-settings access first and storage permission second; each
            // request's type equals its group id. A disabled feature makes the click do nothing.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Uses describeNowPlaying for the selected item and falls back to the listening_to
            // text with the app title when that is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeNowPlaying(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when the download completes.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Live streams and items that are not downloadable are skipped silently.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Request code for the play PendingIntent built below; the load
                        // PendingIntent takes a second fresh code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // Every PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in extras are treated as equal and would
                        // be reused, so sharing a code would replace one download's play request
                        // with another's.
                        Intent playIntent = new Intent("com.mivorio.dev127586.app859697.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio243952_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app859697.extra.TITLE", title);
                        }
                        // A load intent for the playlist JSON is wrapped in its own PendingIntent
                        // and carried inside the play intent.
                        Intent loadIntent = Radio243952_PlaylistManager.createLoadIntent(this, "Radio243952_playlist.json");
                        playIntent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // The bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same PendingIntent and AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing: same filters as group 11, with AUTOPLAY false when the
            // service has to be started.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the click does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups play the track at the given position.
            case 14:
            case 15:
                playTrack(itemId);
                logPlay = true;
                break;
            // Pause here and stop in group 17 act only when the service plays this playlist and
            // the position is its current track; other tracks are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // A track playing right now is stopped before its saved position is reset to 0.
                    // Other tracks only have their saved position reset. The list is redrawn only if
                    // something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteFromCache(selected.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to super, which also skips the play logging below.
            default:
                return super.onContextItemSelected(item);
        }

        if (logPlay) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio243952");
        }
        return true;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, because play, pause and stop
     * live in the inflated layout. NO_ID leaves the inflated layout's own id in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio243952_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the controls area is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Used without a null check, so the content layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full layout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the default title index is only taken once.
        if (appNameResId == -1) {
            appNameResId = AppTitles.getDefaultTitleIndex(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info dialog fields, the title and the refresh flags from the saved
        // bundle; the keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress at save time also counts as restoring track info, which
            // makes the playlist load below pass 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launch extras count on a fresh launch only, so a recreated screen autoplays nothing.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; nothing here asks for a refresh.
        pendingRefresh = false;

        // If the manager is not already working, an expandable playlist is loaded through it,
        // answered by broadcast once onStart registers the receiver, and a plain one is built from
        // the four resource arrays on the spot and shown. If the manager is busy, only the flags
        // are set on a fresh start, and the spinner starts while it expands.
        if (!Radio243952_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243952_track_types,
                    R.array.Radio243952_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is one day. When track info is being restored, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio243952/radio_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio243952_track_files,
                        R.array.Radio243952_track_titles,
                        R.array.Radio243952_track_descriptions,
                        R.array.Radio243952_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // Built synchronously, so the adapter can be created immediately.
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio243952_track_types,
                        R.array.Radio243952_track_files);
            }
            if (Radio243952_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // When no default display is returned the rotation keeps -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the toolbar theme's foreground color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog built around trackInfoView, id 3 the indeterminate
        // progress dialog shown while info is fetched; other ids go to super.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog asks the running fetch to stop with
                        // cancel(true) and clears pendingItem so onSaveInstanceState does not save
                        // it; removeDialog drops the dialog so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to an always-shown action with the share icon; otherwise it is
        // removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded, and a spinner requested earlier is
        // started now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout again after super's handling.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and its item dropped as the activity goes away; audioService
        // is cleared too.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Repeat items need a playlist and go to super without one. Shuffle items change the mode
        // yet return false, so super also sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Position is saved before expanding so updateAdapter can scroll back once the new
                // playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio243952");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text for the current track: with the service on a track, listening_to wraps
            // its now-playing text unless that is the no_track text, then a remote item appends a
            // space and its uri; without a service track, describeNowPlaying builds it from the
            // playlist's current item. Example: now-playing "Song" on remote uri "u" gives
            // listening_to("Song") plus " u". Empty text falls back to the app title.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Position is saved whenever the activity leaves the foreground, so restoreScrollPosition
        // has a value after recreation.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each info row (heading, divider line, text) is shown only for a non-empty value and
        // hidden otherwise; the title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The method returns here once the description is set, since it is the
                        // last section.
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Picks a loader for pendingItem: a live stream gets a MetadataFetchTask unless its
            // url equals lastBadHtml; an asset gets an AssetInfoLoader with an opened file
            // descriptor; anything else gets a NetworkInfoLoader with its uri. Each loader is kept
            // in infoTask so the dialog's cancel handler and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new TrackSourceListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The url equals lastBadHtml, so no fetch is started and the info dialog opens
                    // at once without listener stats.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoListener(this, item);
                // Asset items are opened from the assets folder. With playlist folder "radio" and
                // uri "a.mp3" the path is "radio/a.mp3"; a null or empty folder uses the uri
                // alone. If opening fails, the progress dialog is dismissed and a toast says so.
                if (item.isAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // A failed open clears the fetch state and posts TrackInfoErrorNotifier.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorNotifier(this));
                        }
                        return;
                    }
                }
                NetworkInfoLoader remoteTask = new NetworkInfoLoader(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the empty progress dialog is removed; the removal is posted so
            // it runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the requestType values from requestRingtonePermission; a grant sets the
        // recorded item's sound and a denial does nothing more.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The record is cleared after any result, granted or not, and also for codes handled by
        // super.
        pendingPermissionRequest = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED status re-expands, SAVED status
        // reloads the file with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio243952_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An item whose info was still being fetched is saved so onCreate treats it as track info
        // to restore.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // "LastBad7Html" must stay identical to the key read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no "TrackInfoScrollY" is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither connected nor a bind in progress; the START intent carries the
        // player type extra.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev127586.app859697.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already present, and onStop unregisters and
        // nulls it, so repeated starts do not register a receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app859697.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app859697.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app859697.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app859697.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app859697.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes controls if the service is still connected from before; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves unless the manager is already saving, so stopping during a save does not queue a
        // second one.
        if (playlistExpandable && !Radio243952_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds even when the bind is still pending, since bindService was called; both flags
        // are reset so onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next use looks the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color; the controls bar then keeps its background
        // while the foreground is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout holding the recycler, the controls stub and the seek
        // bar, time and title views that the lookups here expect.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev127586.app859697.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles Radio243952_PlaylistManager broadcasts. LOADED and EXPANDED replace the playlist
     * with the manager's current one, reset repeat to OFF, keep the shuffle mode, sync the
     * service, refresh the adapter and, when allowed, give the service the list. NOT_LOADED falls
     * back to expanding from resources. ERROR with ERROR_EXPANDING stops the spinner; SAVED needs
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it has no playlist or already plays one
                // matching the old playlist; a missing service or one on another list keeps its
                // playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlayMode runs before playlist is replaced, so the new list takes the old
                // list's shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loaded = Radio243952_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this list makes the elapsed time blink again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist expanded = Radio243952_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save here: the expand request already asked the manager to save after
                    // expanding.
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant, so the
                    // manager must send a constant's name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring each of them unless the service
     * plays this playlist. State changes switch buttons, blinking and progress and redraw the
     * list; position changes move the seek bar and time; now-playing text becomes the title;
     * errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app859697.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws on any
                // other value, including a missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops the blink and resets progress to 0 for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked when it holds a track title, and left alone when it
                        // already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position but shows play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev127586.app859697.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev127586.app859697.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev127586.app859697.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormat.format(position));
                return;
            }
            if ("com.mivorio.dev127586.app859697.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; real text arriving while the service is
                // stopped and the title already shows a track is replaced by "". Example: stopped
                // with title "Song" and new text "Other" leaves the title empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR is handled here; TRACK_CHANGED has nothing to do, and a null message
            // leaves the title unchanged.
            if (!"com.mivorio.dev127586.app859697.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev127586.app859697.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * The task reads the playlist, cache service and audio service through this reference from
         * its background thread.
         */
        Radio243952 activity;

        /**
         * Walks every playlist item that the cache service knows and returns whether any cache
         * entry changed, checking isCancelled before each item. With the audio service it also
         * re-queues queued downloads, moves PLAYING or STREAMING entries that are not the current
         * track to STOPPED, and sets the current track to STREAMING, PLAYING or PAUSED; without it
         * only flags and files are reconciled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Storage and network availability are read once for the whole pass.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty() and
                    // playingList is false, so no track is treated as current below.
                    AudioItem current = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                // A cached flag without its file, or with storage unavailable, is
                                // cleared.
                                if (cached.cached) {
                                    if (!(storageReady && activity.isCachedFileValid(cached.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileValid(cached.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is the state read before the updates above.
                                CacheItem.CacheState status = cached.state;
                                // Queued entries are handed to downloadFile again only when
                                // downloads are allowed and the track is cacheable and not live.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track on this list becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service, STREAMING when
                            // it streams while playing; when the service is neither playing nor
                            // paused its entry is left as is.
                            if (playingList && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only flag and file consistency is checked;
                    // playback states are untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                // A flagged entry whose file still exists needs no change.
                                if (cached.cached) {
                                    if (storageReady && activity.isCachedFileValid(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    // Only DOWNLOADED entries without the flag are looked at; they
                                    // are flagged or reset to NONE as in the loop above.
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileValid(cached.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list redraws only when the pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
