/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through AudioService, which it binds in onStart and unbinds in onStop. The playlist is either
 * built straight from resource arrays or loaded and expanded by Radio243949_PlaylistManager. Local
 * broadcasts from that manager swap the new playlist in, reconcile it with the service's playlist
 * and hand it over. Broadcasts from the audio service update the title, elapsed time, seek bar and
 * buttons. Track context-menu actions lead into ringtone permission flows (tracked in
 * pendingRequestCode and pendingTrackIndex), cache downloads and an asynchronously filled
 * track-info dialog.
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

public class Radio243949 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Static, so every instance of this activity shares one resolver; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentResolver parentChecker = new MivorioActivity.ParentResolver();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no app title index has been chosen yet; onCreate fills it from AppTitles, and the
     * share actions use it for the "listening to" fallback text.
     */
    int appNameResId = -1;
    /**
     * Codes 1 to 3 serve three purposes at once: they pick the sound kind in setTrackAsSound, they
     * are the permission request codes, and onRequestPermissionsResult switches on them.
     * REQUEST_WRITE_SETTINGS is an activity-result code for the system write-settings screen and
     * is checked in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog/onCreateDialog/onPrepareDialog; they live in a separate id space
     * from the request codes above, so DIALOG_TRACK_INFO sharing the value 2 with a permission
     * code does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;      // shown when asking for track detail info
    /**
     * Together with pendingTrackIndex, this holds a sound request while it waits on the rationale
     * dialog, the system permission prompt or the write-settings screen. -1 means nothing is
     * pending, and each outcome path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Saved in onSaveInstanceState and reapplied in onCreate, and compared against the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText; // what was last set by activity
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Both colours keep this fixed start value until applyThemeColors replaces them from the
     * toolbar theme.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true only in the connection callback, while bindRequested becomes true
     * as soon as bindService is called. onStart checks both so it never binds twice, and onStop
     * unbinds when either is set, which covers a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean canSetShare = true;
    /**
     * Flipped by the blink runnable on each tick, so the elapsed-time view alternates between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as those from
     * showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheApi pendingLoader;
    /**
     * A launch asks for autoplay either with an explicit track (pendingAutoPlayTrack >= 0) or with
     * shouldAutoPlay for track 0. The request is consumed once, by onServiceConnected or by
     * updateTrackList, whichever first has both a playlist and the service.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean shouldAutoPlay;
    private boolean retainedForConfig;
    /**
     * Restored from the saved state when present. needRefresh decides whether the refresh menu
     * item stays in the menu. progressWhenReady records that the refresh spinner was asked for
     * before the menu item existed.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private int lastRotation = -1;


    /**
     * On connect, reconciles the service's playlist with this screen's. If the service has none or
     * an empty one, it is given this playlist. If it already holds the same playlist, this screen
     * adopts the service's object so both see one current index and state. A different playlist in
     * the service is left alone. Any pending autoplay is then run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the uses below check audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackViews();
            // Reconnecting to a paused session on this playlist restarts the blinking of the
            // elapsed time, as the STATE_CHANGED receiver would have done.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Autoplay is switched off before handing over, so the service does not start
                    // on its own; playback starts only through an explicit play intent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Sharing the service's instance means later index changes made here and in
                    // the service act on the same object, and the adapter is rebound so its rows
                    // reflect that object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track takes precedence over the track-0 autoplay. Both flags are
                // cleared so updateTrackList does not start playback a second time.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared audio_cache.dat and then this
     * activity's own cache file is merged into it and deleted. The order matters, because the
     * merge target is whichever file is current when mergeAndDelete runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio243949_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the pending loader along with the connection, so nothing keeps using a
            // disconnected cache service through it.
            pendingLoader = null;
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored before any index is set.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio243949");
    }

    /**
     * The current index is set on the playlist before anything else, so the service receives a
     * playlist that already points at the chosen track. Nothing plays without a bound service and
     * an adapter item at that index. The play intent goes through startService so playback keeps
     * running independently of the binding.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index travels in the intent as well, so the service can play the right track
            // even without reading the playlist's current index.
            intent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", index);
            startService(intent);
            // updatePlaybackViews writes the now-playing title only when trackTitleView is null.
            // Clearing it here forces a fresh title; setTrackTitleText then looks the view up
            // again.
            trackTitleView = null;
            // When not yet bound, binds with the same intent and returns; onServiceConnected then
            // calls updatePlaybackViews, so it is not called twice.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackViews();
        }
    }

    /**
     * sound is one of the three request codes. Without storage permission, either a rationale
     * dialog or the system prompt follows, with sound as the request code;
     * onRequestPermissionsResult finishes the job using the stored pendingTrackIndex. With
     * permission, the code maps to a RingtoneManager type and runs at once. Any other code sets
     * nothing, but still clears the pending state.
     */
    private void setTrackAsSound(int sound, int pos) {
        pendingRequestCode = sound;
        pendingTrackIndex = pos;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int status = ContextCompat.checkSelfPermission(this, permission);

        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter because the
                                        // listener runs later, after the dialog is answered; the
                                        // field still holds the same code at that point.
                                        ActivityCompat.requestPermissions(Radio243949.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative and any other button both abandon the request,
                                        // so a stale index cannot be applied by a later result.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // The sound code doubles as the request code, so the result handler knows which
                // sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
            }
        } else {
            switch (sound) {
                case REQUEST_PERMISSION_RINGTONE:
                    setTrackAsSoundType(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setTrackAsSoundType(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setTrackAsSoundType(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only after the synchronous call, since that call receives pos directly and
            // does not need the fields.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or a touch outside goes to cancelListener instead, and callers use it to reset
     * pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so true is returned.
     * From Android M it must be granted by the user and is checked with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request and asks the user. On OK, the system write-settings screen opens
     * for this package with REQUEST_WRITE_SETTINGS. The pending fields stay set while that screen
     * is open, and onActivityResult re-checks and resumes setTrackAsSound, which may still ask for
     * storage permission.
     */
    private void requestWriteSettingsPermission(int sound, int pos) {
        pendingRequestCode = sound;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects which app's toggle the write-settings
                                // screen shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app859697"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback requestPermissions result
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // grantResults can be empty when the prompt is interrupted, so the length is checked
        // before index 0. A denial does nothing visible. Codes not issued by this class go to the
        // base class.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after every code, including ones handled by the base class, so a finished request
        // never leaves a stale track index behind.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in this order: external storage must be mounted, a playlist must exist, the index
     * must be valid, live streams are refused, and ringtones are refused on devices without
     * telephony. Only then is the item, together with the playlist folder and sound type, handed
     * to SetRingtoneService through startService. Each refusal shows a long toast, naming the
     * sound type where the message needs it.
     */
    private void setTrackAsSoundType(int pos, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // isValidIndex guards getItem, so an index left over from a changed playlist ends in
            // the "could not get item" toast.
            AudioItem item = (playlist.isValidIndex(pos)) ? playlist.getItem(pos) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; if the TelephonyManager is unavailable (null),
     * the device is treated as having telephony, so the ringtone option is not hidden.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns a RingtoneManager type into a display name. Any other type throws
     * IllegalArgumentException; the callers in this class pass only the three supported types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Static because it reads only Environment; any state other than MEDIA_MOUNTED, including
     * read-only, counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: //CTX_RINGTONE:
                // The sound entries check write-settings access first and storage permission
                // second (inside setTrackAsSound), so a user may see two prompts in sequence.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case 2: //CTX_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                }
                break;

            case 3: //CTX_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                    }
                }
                break;

            case 4: //CTX_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String nowPlaying = formatNowPlaying(track);
                            // If the text comes back empty, the share text falls back to
                            // "listening to" plus the app title.
                            if (nowPlaying.length() == 0) {
                                String appTitle = AppTitles.getTitle(this, appNameResId);
                                nowPlaying = getString(R.string.listening_to, appTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // pendingTrack must be set before showDialog, because onPrepareDialog for
            // DIALOG_PROGRESS reads it to decide which loader to start.
            case 6: //CTX_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Builds a play intent for AudioService that carries the track index, player type,
            // playlist id, manager prefix, the title when present, and a PendingIntent that
            // reloads the playlist file. It is wrapped in a PendingIntent and handed to the cache
            // download as the autoplay action. Separate IdGenerator request codes keep the two
            // PendingIntents apart, since PendingIntent matching ignores extras.
            case 11: //CTX_DOWNLOAD_IN_BACKGROUND:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        String title = track.title;
                        Intent intent = new Intent("com.mivorio.dev127586.app859697.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_MANAGER_PREFIX", Radio243949_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev127586.app859697.extra.TITLE", title);
                        }
                        Intent plLoadIntent = Radio243949_PlaylistManager.createLoadIntent(this, "Radio243949_playlist.json");
                        intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            // With a cache service reference, the download is requested directly.
                            // Otherwise the same request goes through an AudioCache DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent, sent with the
                            // application context.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // Logged only when a PendingIntent was obtained, that is, when a
                            // download with autoplay was actually requested.
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio243949");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: //CTX_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Plain download without autoplay. The intent path mirrors the
                        // background-download case but sets AUTOPLAY false and attaches no play
                        // intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the cache service reference; there is no intent fallback here,
                // so without it the action does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Restart and play share one path: playTrackAt always starts the track through the
            // service's play action.
            case 14: //CTX_RESTART:
            case 15: //CTX_PLAY:
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio243949");
                break;

            case 16: //CTX_PAUSE:
                // Acts only when the service holds this playlist and the chosen row is its current
                // track, so pausing a row that is not playing is ignored.
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean canPause = playlist.isSamePlaylist(audioServicePlaylist)
                            && playlist.isCurrentIndex(index);
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: //CTX_STOP:
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean canStop = playlist.isSamePlaylist(audioServicePlaylist)
                            && playlist.isCurrentIndex(index);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: //CTX_STOP_AND_REMOVE:
                // For the current track on the service, the service position is reset and the
                // stored progress set to 0. For any other track, only the stored progress is
                // reset, and only when the cache service is available. The list is refreshed only
                // if something changed, so its rows redraw with the reset progress.
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean canStop = playlist.isSamePlaylist(audioServicePlaylist)
                            && playlist.isCurrentIndex(index);
                    boolean refreshList = false;
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: //CTX_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Deletion goes to the bound cache service directly, or through an
                        // AudioCache DELETE intent when there is none.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFromCache(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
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
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed over on every press, so play always targets this
                    // screen's list at its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio243949");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingPlaylist()) {
                    // isPlayingPlaylist already guarantees a non-null audioService, so the service
                    // is not checked again here.
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between the two modes, using the same precedence as getPlaylistMode
            // (playlist, then service, then SEQUENTIAL) to read the current mode.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
                // reads OFF, so a tap sets ONE_TRACK on the service alone.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Always OFF; the playlist receiver applies it to each newly loaded or expanded playlist, so
     * such a playlist starts with repeat off whatever mode was set before.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence is the local playlist, then the service's shuffle mode, then SEQUENTIAL. Example:
     * in onCreate, before any playlist or service is assigned, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * Writes the mode into the local playlist and into the service's playlist, which may be the
     * same object. It then saves the enum name under PLAYLIST_MODE with a synchronous commit, and
     * shows a toast only for a non-empty message; the options menu passes null and stays silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through its own setter instead
     * of through its playlist object, and the name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, so the modes are stored apart from the per-activity
        // getPreferences file used by saveListState.
        return getSharedPreferences("com.mivorio.dev127586.app859697.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reuses a single Toast, so rapid taps update the text of one toast instead of queuing several
     * in a row.
     */
    private void showToast(String toastMessage) {
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio243949_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With the inflated id set to NO_ID, the inflated controls keep the id given in their
            // own layout rather than taking the stub's.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already held, and all three route to onClick.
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

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppTitles.getDefaultTitleIndex(this);
        }

        boolean openingTrackInfo = false;
        // A non-null saved pendingTrack means a track-info fetch was still running, and
        // openingTrackInfo later turns the playlist load's max age to 0. The keys must match those
        // written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            openingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title so a rotated screen shows the same status before any
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean notification = false;
        Intent intent = getIntent();
        // The launch extras count on a fresh launch only, so a recreated screen autoplays nothing.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            notification = intent.getBooleanExtra("fromNotification", false);
        }
        // True only on a fresh launch that did not come from a notification; a recreated screen or
        // a notification tap never triggers the track-0 autoplay.
        shouldAutoPlay = savedInstanceState == null && !notification;
        // When the manager is idle, an expandable playlist is loaded from its JSON file and a
        // fixed one is built at once from the resource arrays. When the manager is busy, no second
        // request is sent; its broadcast will deliver the playlist, and the spinner is shown if it
        // is expanding.
        if (!Radio243949_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243949_track_types, R.array.Radio243949_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age passed to the playlist manager is one day. It drops to 0 while the
                // track-info dialog is showing or about to open.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || openingTrackInfo) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Built from the file, title, description and type arrays. Because neither
                // playlist nor audioService is assigned yet at this point, getPlaylistMode yields
                // SEQUENTIAL.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Radio243949/radio_playlist_0";
                pb = pb.fromResources(this, R.array.Radio243949_track_files, R.array.Radio243949_track_titles, R.array.Radio243949_track_descriptions, R.array.Radio243949_track_types);
                pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pb.shuffleMode = getPlaylistMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                // Attaches the adapter now, since no manager broadcast will come for a fixed
                // playlist.
                updateTrackList();
            }
        } else {
            // On a fresh launch the flags are recomputed; on recreation they already came from the
            // saved bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio243949_track_types, R.array.Radio243949_track_files);
            }

            if (Radio243949_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colour from the toolbar theme instead of using a
        // given one.
        applyThemeColors(-1);

    }

    /**
     * Asks the playlist manager to load Radio243949_playlist.json with the given maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver expand the playlist instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.action.LOAD",
                null, this, Radio243949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", "Radio243949_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unknown items and for the two shuffle items, so those also go on
        // to the base class. The repeat items count as handled only when a playlist exists.
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                // Always shows the no_current_track toast, whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position and state before expanding, so updateTrackList can
                // restore the position when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio243949");
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text when the service has a current track,
                // ignoring the no_track placeholder; remote items get their URI appended.
                // Otherwise it formats the playlist's current item. Example: text "Jazz" on a
                // remote item gives listening_to("Jazz") followed by a space and the URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentTrack);
                }

                // Whatever path ran, empty text falls back to "listening to" plus the app title,
                // so the share intent always carries text.
                if (nowPlaying.length() == 0) {
                    String appTitle = AppTitles.getTitle(this, appNameResId);
                    nowPlaying = getString(R.string.listening_to, appTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;

        }


        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, with the URI appended for
     * remote items, and wraps it in listening_to. With title "Song", artist "Band", no album, year
     * "1999" and a local file, it wraps "Song (Band, 1999)". With no title it uses the URI alone,
     * and with neither it returns an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String now = item.title;
            // With no title, only a non-empty URI is used; no artist, album or year is added in
            // that case.
            if (now == null || now.length() <= 0) {
                now = item.uri;
                if (now != null && now.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String detail = " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum) {
                            detail += ", " + album;
                        }
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detail += album;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasYear) {
                        detail += year;
                    }

                    now += detail + ")";
                }

                // The URI is appended after the detail part for remote items, for example "Song
                // (Band) " plus the URI.
                if (item.isRemote()) {
                    if (now.length() > 0) {
                        now += " ";
                    }
                    now += item.uri;
                }
                nowPlaying = now;
            }
        }
        // The listening_to wrapper is applied here and only to non-empty text, so callers test for
        // "" before adding their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Fills the track info fields from the item and the optional Shoutcast stats.
     *
     * @param info  the AudioItem
     * @param stats shoutcast stats, if any.
     */
    private void fillTrackInfo(AudioItem info, ListenerStats stats) {
        final String EOL = System.getProperty("line.separator");
        String shoutcastStats = "";
        // Stats count only when non-null and not the identical ListenerStats.empty() instance;
        // both cases leave the Shoutcast section empty. Example: song title "X" and a non-zero
        // status give the title item.title, two line separators, then "X", and the stats begin
        // with the online line.
        if (stats != null && stats != ListenerStats.empty()) {
            trackInfoTitle = info.title;
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle += EOL + EOL + stats.getSongTitle();
            }

            String online = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastStats = online + EOL;
            String str = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            shoutcastStats += str + EOL;
            str = getString(R.string.metadata_peak_listeners, stats.peakListeners);
            shoutcastStats += str + EOL;
            str = getString(R.string.metadata_max_listeners, stats.maxListeners);
            shoutcastStats += str + EOL;
            str = getString(R.string.metadata_bitrate, stats.bitrate);
            shoutcastStats += str;
        } else {
            trackInfoTitle = info.title;
        }
        trackInfoShoutcast = shoutcastStats;
        // Cleared on every fill, so onPrepareDialog hides the artist, album and year sections for
        // each track shown.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes straight from the item, so the description section is hidden only
        // when the item has no description.
        trackInfoDescription = info.description;

    }

    /**
     * The item whose info is being fetched. It is saved across recreation and cleared when the
     * dialog shows or the fetch is cancelled.
     */
    private AudioItem pendingTrack;
    /**
     * The running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up the dialog's
     * sections and scroll view through it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, captured on save and restored after layout in
     * onPrepareDialog; reset to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose stats came back null, so isNewHtml skips fetching it
     * again. Volatile so a write from the fetch callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; set in showTrackInfo and cleared by OK or cancel. It also
     * gates the dialog filling and the saving of the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Dismisses the progress dialog and shows the track info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Cleared at once, before the posted work runs, so a save in between does not record a
        // fetch that has already finished.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the progress dialog is rebuilt and
                    // onPrepareDialog starts a fresh fetch the next time it is shown.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or for the stream recorded as returning no stats; true otherwise, which
     * lets the metadata fetch run.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The file name is relative to the cache service's directory. Without a cache service, or with
     * an empty name, the result is false, which CacheSyncTask treats as a missing file.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheDirectory(), path).exists();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause sets it
        // back to false.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    String text = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    titleText.setText(text);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistBar = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistBar != null) {
                        artistBar.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistBar != null) {
                        artistBar.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumBar = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumBar != null) {
                        albumBar.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumBar != null) {
                        albumBar.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearBar = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearBar != null) {
                        yearBar.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearBar != null) {
                        yearBar.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastBar != null) {
                        shoutcastBar.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastBar != null) {
                        shoutcastBar.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionBar != null) {
                        descriptionBar.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the scroll view has no laid-out content yet during
                            // prepare; scrolling after layout restores the offset saved before
                            // rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionBar != null) {
                        descriptionBar.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The branch is chosen by the kind of item. A live stream not yet marked bad gets a
            // metadata fetch; a marked one shows at once with empty stats. An asset is read
            // through an AssetFileDescriptor, and anything else through NetworkInfoLoader. Each
            // path returns, leaving the progress dialog up until showTrackInfo removes it.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onError(String html, int code) {
                            }

                            @Override
                            public void onResult(ListenerStats stats) {
                                // A null result marks this stream in lastBadHtml, so the next info
                                // request for it skips the fetch; the dialog still opens, without
                                // stats.
                                if (stats == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, stats);
                            }
                        };
                        MetadataFetchTask loader = new MetadataFetchTask(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }
                    // Passing ListenerStats.empty() makes fillTrackInfo leave the Shoutcast
                    // section empty, the same outcome as a failed fetch.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingTrack = item;
                // The loaded TrackInfo is not read; the dialog shows the item's own title and
                // description with no stats.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        showTrackInfo(item, null);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(callback);
                    trackInfoTask = loader;
                    try {
                        String file = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when it is set. Example:
                        // folder "radio" and file "a.mp3" open "radio/a.mp3"; an empty or null
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                NetworkInfoLoader loader = new NetworkInfoLoader(callback);
                trackInfoTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }
            // No pending track, as after a fetch that finished before a recreation, so the
            // progress dialog is removed instead of left spinning.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Ignores every broadcast unless the service's playlist is this screen's. State changes drive
     * the buttons, seek bar, blinking and title, and then redraw the list. Position changes update
     * the time, and the seek bar if present. Now-playing text and error messages go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app859697.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send one of
                // the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    // Preparing shows the new track's title and resets the seek bar and time to
                    // 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app859697.broadcast.POSITION_CHANGED".equals(action)) {
                int pos;
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev127586.app859697.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    pos = intent.getIntExtra("com.mivorio.dev127586.app859697.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev127586.app859697.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped, and while the title shows something other than no_track, is blanked to
                // match the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev127586.app859697.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev127586.app859697.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title untouched.
                String message = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }

        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's state name and current index, in this activity's own preferences. Runs in onPause
     * and before a refresh; restoreListScroll reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * Scrolls to the saved first row, defaulting to 0. It is called from updateTrackList, so each
     * playlist swap returns to the last saved position.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with the "material" key.
        return parentChecker.isReachable(this, "material");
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


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev127586.app859697.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with repeat OFF and the
     * current shuffle mode, reconcile it with the service and refresh the list. Only LOADED saves
     * it again. NOT_LOADED falls back to expanding from resources. Of the ERROR statuses, only
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service is treated
                // as playing this list when it has no playlist or the same one.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the playlist field changes, because getPlaylistMode
                // reads that field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio243949_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    // Only a service that was free or on this list gets the new object; a service
                    // playing another playlist keeps it.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackViews();
                    // A paused session on this playlist starts the elapsed-time blink again after
                    // the swap.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio243949_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateTrackList();
                    // No save here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when no playlist came back, so a failed expansion does not leave
                // the spinner running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name it does not know, so the manager must send a
                    // PlaylistStatus name.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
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
     * A value of -1 derives the colour from the toolbar theme's foreground, leaving primaryColor
     * unchanged if the theme attribute does not resolve. Any other value is used as is. The play,
     * pause and stop icons are tinted with SRC_IN, and the title and time texts get the same
     * colour.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemeStyle(this, themeResId));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }

        accentColor = primaryColor;
        int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent starts as the primary colour and is replaced by the theme's tinted colour
            // when the toolbar theme resolves.
            accentColor = ThemeAttrs.getTintedColor(ThemeAttrs.getThemeStyle(this, themeResId), primaryColor);
        }
        // Change the image button colors
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Local lookups that shadow the fields, so the cached trackTitleView and currentTimeView
        // are left as they were.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int imageColor, int headerColor) {
        // -1 means no image colour, so the controls background keeps its current colour while the
        // header colour is still applied.
        if (imageColor != -1) {
            toolbarColor = imageColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(headerColor);
    }

    private boolean isPlayingPlaylist() {
        // True whenever the bound service holds this playlist, whether it is playing, paused or
        // stopped; many handlers use it as the guard for acting on the service.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Stops blinking the elapsed time and leaves it visible.
    private void stopBlink() {
        // Visibility is forced back on only when the time view exists, because the blink may have
        // stopped it while invisible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the elapsed time while playback is paused.
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Each tick shows or hides the elapsed time and flips blinkOn; the tick schedule belongs to
     * BlinkController.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * While the service is playing, re-posts itself every second on the seek bar, or on the time
     * view when there is no seek bar, and shows the position. A position of -1 shows 0:00. Once
     * playback stops, nothing re-posts it, so the loop ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily, because onStop and playTrackAt clear the cached view references.
     */
    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }


    }

    private void setTrackTitleText(String text) {
        // Recorded before the view lookup, so the status survives in the saved state even when the
        // view cannot be found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does anything only while the service holds this playlist. The title is refreshed only when
     * trackTitleView was cleared; the time shows the current position or 0:00; and if the service
     * is playing, the per-second progress updates start one second later.
     */
    private void updatePlaybackViews() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles a newly loaded playlist with the service's. A service playlist that is a
     * different object of the same playlist passes on its current track, either its own index when
     * that index still holds the playing item, or else a search of the new list by item and then
     * by URI. A service on another playlist returns early and is not handed this one. Example: the
     * service at index 4 playing an item now at 6 makes the new list's current index 6.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist remotePlaylist = audioService.getPlaylist();
            if (remotePlaylist != null) {
                Playlist.ensureLoaded();
                // The caller assigns the field before calling, so this compares the service's
                // object with the new playlist itself; the same object needs no index transfer.
                if (!remotePlaylist.isSameObject(this.playlist)) {
                    if (remotePlaylist.isSamePlaylist(playlist)) {
                        int lastPlaylistIndex = remotePlaylist.getCurrentIndex();
                        boolean foundItem = false;
                        if (lastPlaylistIndex != -1) {
                            AudioItem item = remotePlaylist.getItem(lastPlaylistIndex);
                            foundItem = AudioItem.areSame(item, audioService.getCurrentItem());
                        }

                        if (!foundItem) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                lastPlaylistIndex = playlist.indexOf(item);
                                if (lastPlaylistIndex == -1) {
                                    lastPlaylistIndex = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                lastPlaylistIndex = -1;
                            }
                        }

                        // An index the new list cannot hold, including -1, leaves its current
                        // index unchanged.
                        if (playlist.isValidIndex(lastPlaylistIndex)) {
                            playlist.setCurrentIndex(lastPlaylistIndex);
                        }
                    } else {
                        return;
                    }
                }
                // Copies the service's playback state, so the rows show playing or paused on the
                // reconciled list.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * The adapter is created once with this activity as both click and context-menu listener, and
     * later only receives the new playlist. The scroll position is restored afterwards. A pending
     * autoplay runs only when the service is stopped, or paused on another playlist. Both flags
     * are cleared even when playback is not started, so autoplay is tried at most once.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio243949));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameItem)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameItem)) {
                    playTrackAt(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Places a freshly built, file-less playlist as the manager's current playlist, then sends
     * EXPAND with the resource array ids and the file name and asks for a save afterwards. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio243949_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio243949/radio_playlist_0";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio243949_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243949_track_files);
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243949_track_titles);
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243949_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243949_track_types);
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", "Radio243949_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager takes the playlist from its static current slot, so that slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.action.SAVE",
                null, this, Radio243949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", "Radio243949_playlist.json");
        Radio243949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used by onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (canSetShare) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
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


    /**
     * With the menu item present, the progress layout replaces its icon and progressWhenReady
     * becomes false. Without it, progressWhenReady becomes true so onCreateOptionsMenu starts the
     * spinner later; the flag is also saved across recreation.
     */
    private void startRefreshAnimation() {
        boolean setReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            setReady = true;
        }
        progressWhenReady = setReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing the flag also cancels a deferred start, so a later menu creation will not show
        // the spinner.
        progressWhenReady = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored request if access is now
        // granted, and setTrackAsSound may still ask for storage permission. If access is still
        // missing, the request is dropped. Every code is also passed to the base class.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243949_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEvent() {
        // Yields "radio_event": the lower-cased "Radio" joined to "event" with an underscore.
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout through the base class's setContentView
        // hook.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. A list that was expanded is expanded again; a saved one
        // is reloaded with a one-day maximum age. Other statuses do nothing.
        if (playlistExpandable) {
            // Runs only for expandable playlists, and resets the ad manager before checking the
            // manager's stored status.
            AdManager.reset();
            PlaylistStatus result = Radio243949_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (result == PlaylistStatus.SAVED) {
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read from the podcast preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev127586.app859697.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev127586.app859697.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev127586.app859697.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev127586.app859697.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev127586.app859697.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev127586.app859697.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev127586.app859697.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        updatePlaybackViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio243949_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing on this playlist, and the play button
        // otherwise, so exactly one of the two is visible whenever both exist.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again, since onStop drops it, and resets both the bar and the time
     * text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position whenever the screen leaves the foreground, and clears the retain
        // flag set for a configuration change.
        saveListState();
        retainedForConfig = false;
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the service reference before the base class tears down,
        // so late callbacks find no task or service to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is written only while a fetch is running; its presence on restore makes
        // onCreate load the playlist with a max age of 0. The scroll offset is read from the live
        // view only when the dialog is showing. The keys must match those read in onCreate.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Radio243949 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Storage and network are checked once per run, so every track in the loop is
                // judged against the same conditions.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, and isServicePlaylist keeps the playback branch below from
                    // running.
                    AudioItem current = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag with its file gone, or with storage unavailable,
                                // loses the flag. A DOWNLOADED entry without the flag gets it when
                                // the file is there and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the item fetched before the updates above, so a status
                                // just reset to NONE in this pass does not affect the checks
                                // below.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are requested again once the network is
                                // available, except for live streams and items that cannot be
                                // downloaded.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one is set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused. When stopped it is skipped, leaving its
                            // status as it is.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and downloaded states are
                    // reconciled; playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back to decide whether to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only if the run was not cancelled and at least one entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
