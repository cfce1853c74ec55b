/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, then keeps the transport controls in step with the service's local broadcasts. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio243951_PlaylistManager service, whose results come back through PlaylistManagerReceiver. A
 * long press opens a per-track context menu for track info, sharing and setting a track as a
 * system sound; the sound path passes through write-settings and storage permission steps, carried
 * across dialogs and results by pendingRequestType and pendingTrackIndex. Track info uses the
 * platform's managed dialogs: a progress dialog starts a loader in onPrepareDialog, and
 * showTrackInfo then fills the fields and opens the info dialog. The service is bound and the
 * receivers registered in onStart, and both are released in onStop.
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

import com.mivorio.dev127586.app859697.AudioService.PlaybackState;
import com.mivorio.dev127586.app859697.CacheItem.CacheState;
import com.mivorio.dev127586.app859697.Playlist.AdvanceReason;
import com.mivorio.dev127586.app859697.Playlist.RepeatMode;
import com.mivorio.dev127586.app859697.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio243951 extends MivorioActivity implements android.view.View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

	/**
	 * Group ids put on context menu items and read back in onContextItemSelected. The ringtone,
	 * notification and alarm ids (1, 2, 3) also serve as permission request codes, so
	 * onRequestPermissionsResult can tell the three apart; they must stay distinct from codes the
	 * base class handles.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_INFO = 6;
	/**
	 * Download, cache and playback groups, all acted on in onContextItemSelected.
	 * onCreateTrackContextMenu in this class only adds the info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_START_FROM_BEGINNING = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for showDialog: the progress dialog starts the info lookup, and the track info dialog
	 * shows its result.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_PROGRESS_ID = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound request.
	 */
	private static final int ACTIVITY_SETTINGS_PERMISSION = 50;

	/**
	 * Playlist file name handed to the playlist manager for every load, save and expand request,
	 * so all three work on the same file.
	 */
	private static final String AUDIO_PLAYLIST_FILENAME = "Radio243951_playlist.json";

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

	/**
	 * -1 marks "not resolved yet"; onCreate fills it from AppTitles, and the share fallback text
	 * uses it to name the app.
	 */
	int appNameResId = -1;

	private int toolbarColor;
	private String statusText;

	/**
	 * Sound request waiting on a permission dialog or the settings screen, with -1 meaning none.
	 * Every path that ends the request, whether granted, refused or cancelled, resets both fields
	 * to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;

	private Toast toast = null;
	private int primaryColor = -536870913;
	private int tintedColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time before the connection arrives; onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates both adding the matching context menu item and acting on it when picked.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled gates the context menu share item; shareInMenu decides whether the toolbar
	 * share action is kept or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Flipped on each run of the blink runnable, so the elapsed time view alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted work runs on the main thread; the track info paths use
	 * it to change dialogs outside the current call.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;

	private static boolean firstRun = true;

	/**
	 * Track index from the launch intent, -1 when none. It is consumed once, by onServiceConnected
	 * or updatePlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	AudioItem trackInfoItem;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi cacheSession;

	/**
	 * autoPlayPending asks for track 0 to be played once the service and playlist are both ready;
	 * onCreate clears it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcastManager;

	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last URL passed to isNewBadHtml for comparison; it is kept in the instance state so the
	 * comparison survives recreation.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
	 * only when it is set.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	private View trackInfoView;
	/**
	 * Running info lookup, if any; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	int trackInfoScrollY;

	/**
	 * Negative positions are ignored, so a click on a row that no longer maps to an item does
	 * nothing.
	 */
	@Override
	public void onTrackClick(int track) {
		if (track < 0) {
			return;
		}
		playTrack(track);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio243951");
	}

	/**
	 * Makes trackIdx current in this screen's playlist, then looks the item up through the adapter
	 * and stops if there is none. With a service it hands the playlist over, sends the play action
	 * with the index, and either binds (the connection then refreshes the UI) or refreshes the
	 * now-playing UI at once. Without a service only the playlist's current index changes.
	 */
	private void playTrack(int trackIdx) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIdx);
		}

		AudioItem track = null;
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(trackIdx);
		}

		if (track == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", trackIdx);
			startService(intent);

			// Dropping the cached title view makes updateNowPlayingUi look it up again and write
			// the new now-playing text, because it sets the title only when this field is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * The row position is stored as each item's id; onContextItemSelected reads it back with
	 * getItemId. Nothing is added when the position is outside the playlist.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices that hasTelephony reports as phones.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the request first, then takes one of three paths. With the storage permission already
	 * granted it sets the sound at once and clears the request. If the platform wants a rationale
	 * it shows a confirm dialog whose OK requests the permission. Otherwise it requests the
	 * permission directly. In both request paths the sound type is the request code, so
	 * onRequestPermissionsResult knows which sound to set, using pendingTrackIndex for the row.
	 */
	private void setAsSoundWithPermission(int soundType, int trackIdx) {
		pendingRequestType = soundType;
		pendingTrackIndex = trackIdx;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (soundType) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setAsSound(trackIdx, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setAsSound(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					setAsSound(trackIdx, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Both buttons share one listener that switches on which, so OK requests the
			// permission and Cancel or any other button drops the pending request.
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio243951.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
		}
	}

	/**
	 * True only when a service is connected and it is playing a playlist that isSamePlaylist
	 * matches with this screen's; the broadcast receiver and the play buttons depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that the permission is granted at
	 * install, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks before opening the system screen where the user allows this package to change settings.
	 * The result comes back to onActivityResult with ACTIVITY_SETTINGS_PERMISSION, which retries
	 * setAsSoundWithPermission with the stored type and index.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIdx) {
		pendingRequestType = soundType;
		pendingTrackIndex = trackIdx;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev127586.app859697"));
						startActivityForResult(intent, ACTIVITY_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same click listener is used for OK and Cancel, so it must switch on the button it gets;
	 * cancelListener covers back presses and touches outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns true when the telephony manager is missing, so only a device that reports
	 * PHONE_TYPE_NONE counts as having no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and telephony when a ringtone is asked for. The first failing check shows a toast and
	 * returns. On success SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type. ringtoneType must be one of the three RingtoneManager types, since
	 * getSoundTypeName throws for any other.
	 */
	private void setAsSound(int trackIdx, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackIdx)) {
					track = playlist.getItem(trackIdx);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(Radio243951.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio243951.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Links this screen to the bound AudioService and makes the two playlists agree when the
	 * connection arrives.
	 */
	@SuppressWarnings("deprecation")
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the binder's serviceRef, and the steps below check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();

			// A paused track on this playlist starts the elapsed time blinking again after
			// reconnecting.
			if (audioService != null && isPlayingThisPlaylist()) {
				PlaybackState state = audioService.getState();
				if (state == PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			// An empty service gets this screen's playlist. If the service already holds the same
			// playlist, the screen adopts the service's instance so both share one current index
			// and state, and the adapter is pointed at it. A different playlist in the service is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Deferred autoplay runs here because playTrack needs the service: an explicit
				// launch track wins, otherwise autoPlayPending plays track 0. Both requests are
				// cleared so they run once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service; on connect it keeps the service and marks it bound,
	 * and a disconnect also drops cacheSession.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// switchToFile is called before mergeAndDelete with this screen's own cache file name;
			// keep that order if either call changes.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio243951_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Builds the controls and list, restores saved state, then picks the playlist source: a load
	 * from the manager, a playlist built directly from resources, or waiting on a manager that is
	 * already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio243951_activity_title);

		// Swaps the stub for the radio controls layout. With the inflated id set to NO_ID the
		// inflated root keeps the id from its own layout. If inflation yields nothing the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons live in the layout just inflated, so they can only be found after the stub
		// step.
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

		// setHasFixedSize tells the RecyclerView that content changes do not change its own size,
		// which saves layout passes.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppTitles.getDefaultTitleIndex(this);
		}

		// A non-null trackInfoItem means an info lookup was running when the state was saved, so
		// that counts as showing info for the playlist load below.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasShowingTrackInfo = true;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch extras count on a fresh launch only, so a recreated screen autoplays nothing.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending starts false on every creation; only the launch track in autoPlayTrack
		// can trigger autoplay from here.
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from the saved file, while a
		// fixed one is built from the resource arrays and shown at once. When it is busy, only the
		// flags are set, and only on a fresh launch, with the spinner started if it is expanding;
		// the result arrives later by broadcast.
		if (!Radio243951_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio243951_track_types, R.array.Radio243951_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is TimeUnit.DAYS.toMillis(1) = 86,400,000 ms normally, and 0 when
				// the info dialog was or is being shown.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0);
			} else {
				// The name, expand mode, repeat and owner match those used in expandPlaylist, so
				// playlists built in both places describe the same list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio243951/radio_playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio243951_track_files, R.array.Radio243951_track_titles, R.array.Radio243951_track_descriptions, R.array.Radio243951_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio243951_track_types, R.array.Radio243951_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio243951_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keeps the display rotation at creation in lastRotation; the display lookup is guarded
		// against null.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the control colours from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Called with the toolbar colours. rgb of -1 leaves the controls' background alone; any other
	 * value is stored and painted behind the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleFontColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleFontColor);
	}

	/**
	 * Works out primaryColor (from the theme when given -1, else the passed colour) and a tinted
	 * variant, then tints the play, pause and stop icons and colours the title and time text. When
	 * the value is -1 and the theme attribute is missing, primaryColor keeps its previous value.
	 */
	private void applyToolbarTheme(int titleFontColor) {
		// -1 means: take the title color from the toolbar theme
		if (titleFontColor == -1) {
			int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleFontColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemeStyle(this, toolbarTheme));
				primaryColor = titleFontColor;
			}
		} else {
			primaryColor = titleFontColor;
		}
		tintedColor = primaryColor;

		// tintedColor starts equal to primaryColor and is replaced only when a toolbar theme
		// exists.
		int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintedColor = ThemeAttrs.getTintedColor(ThemeAttrs.getThemeStyle(this, toolbarTheme), primaryColor);
		}

		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView stopImg = (ImageView) findViewById(R.id.stop);
		if (stopImg != null) {
			stopImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Finds the time view lazily, so calls before the controls exist, or after onStop, are
	 * harmless.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no view is found, so onSaveInstanceState still saves the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getSoundTypeName(int soundType) {
		int resid;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resid);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Saves the first fully visible row (0 when none) and, with a playlist, its state name and
	 * current index. commit writes synchronously, so the values are stored before the screen goes
	 * on to pause or refresh.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Returns NO_POSITION when no row is fully visible, which is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Reads back only listIndex, with 0 when missing, and scrolls the list there; the playback
	 * keys saved alongside are not read here.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Starts the manager's LOAD action for the playlist file. maxAgeMillis is passed as
	 * MAX_AGE_MILLISECS, and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.action.LOAD", null, this, Radio243951_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The outcome comes back as PLAYLIST_EXPANDED or ERROR, and the spinner starts right away.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243951_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio243951/radio_playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();

		// The empty builder playlist is placed in the manager's static slot before the service
		// starts, so the service has the named playlist to fill.
		Radio243951_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243951_track_files);
		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243951_track_titles);
		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243951_track_descriptions);
		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243951_track_types);
		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * With the refresh item present its action view becomes a progress spinner. Without it the
	 * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh icon and drops any remembered spinner request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, otherwise points it at the current playlist, then restores
	 * the saved scroll. Autoplay then runs only when the service is stopped, or paused on a
	 * different playlist. Example: launched with AutoPlayTrack 2 while the service is paused on
	 * this same list, startAutoPlay is false and nothing plays, but autoPlayTrack is still reset
	 * to -1.
	 */
	private void updatePlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio243951));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Autoplay needs both a playlist and the service; onServiceConnected handles requests that
		// are still waiting.
		if (playlist == null || audioService == null) {
			return;
		}

		boolean startAutoPlay = false;
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

			startAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);

			if (startAutoPlay) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;

		} else if (autoPlayPending) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

			startAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);

			if (startAutoPlay) {
				playTrack(0);
			}
		} else {
			return;
		}

		// Reached only when one of the two autoplay branches ran; the plain return above leaves
		// the flag as it was.
		autoPlayPending = false;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the toolbar share action always visible with its icon, or removes it. The refresh item
	 * is kept only for expandable playlists, and a spinner asked for earlier starts now. The base
	 * class's three-argument overload finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passing the inflater through lets the base class add its own items to the same menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Repeat choices apply only with a playlist and then consume the event. The shuffle choices
	 * leave result false, so after setShuffleMode runs the base class also gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		ShuffleMode shuffleMode = null;
		RepeatMode repeatMode = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;

			case R.id.share: {
				// The share text prefers the service's now-playing text unless it is empty or
				// equals no_track, adding the URI of a remote item. Without a service track it
				// uses the playlist's current item. If still empty it names the app.
				String msg = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String sn = audioService.getNowPlayingText();
					if (sn != null && sn.length() > 0 && !sn.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, sn);
					}

					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += ai.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildTrackLabel already wraps its result in listening_to, or returns an
					// empty string.
					msg = buildTrackLabel(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(i);
				result = true;
			}
			break;

			// The scroll position is saved before expanding so the rebuilt list can return to the
			// same rows.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio243951");
				result = true;
			}
			break;

			case R.id.shuffle_mode_on: {
				shuffleMode = ShuffleMode.SHUFFLE;
			}
			break;

			case R.id.shuffle_mode_off: {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					result = true;
				}
			}
			break;

			// The stop item is consumed even without a service.
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
			}
			break;
		}
		if (shuffleMode != null) {
			setShuffleMode(shuffleMode, null);
		}
		if (repeatMode != null) {
			setRepeatMode(repeatMode, null);
		}

		if (result == true) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's, which may be the same
	 * object, then stores PLAYLIST_MODE in the shared audio preferences. A non-empty msg is shown
	 * as a toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Passes the mode through the service's setter and to this screen's playlist, then stores
	 * REPEAT_MODE in the shared audio preferences; an empty msg shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
	 * SAVED reloads with a one-day max age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio243951_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	/**
	 * Reads the player type, binds to the service once, and registers the three receivers. onStop
	 * nulls the receivers, so each start registers fresh ones.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind already in flight is not repeated; bindRequested is set
		// before bindService.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 3, the same player type
			// this class assigns to the service elsewhere.
			final Intent intent = new Intent("com.mivorio.dev127586.app859697.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev127586.app859697.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev127586.app859697.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev127586.app859697.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev127586.app859697.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Turns the service's local broadcasts into control updates. Broadcasts are ignored unless the
	 * service is playing this screen's playlist, so another screen's playback never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev127586.app859697.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
				// or an unknown name.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateNowPlayingUi();

						updatePlayButtons(true);

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused keeps the play button and starts blinking the elapsed time; the other
					// states stop the blink and make the time view visible again.
					case Paused:
						updatePlayButtons(false);

						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					// Stopped resets the seek bar and time to 0:00 and blanks the title, unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayButtons(false);

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Every state change redraws all rows so each row's play state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek bar is updated only when it has been found; the time text is updated either
			// way.
			if ("com.mivorio.dev127586.app859697.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev127586.app859697.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					int currentPosition = intent.getIntExtra("com.mivorio.dev127586.app859697.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
				return;
			}

			// An empty text shows no_track. While stopped, any new text blanks the title unless it
			// already shows no_track, which keeps the title empty after a stop.
			if ("com.mivorio.dev127586.app859697.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED and the other recognised actions return without going on to the next
			// check.
			if ("com.mivorio.dev127586.app859697.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev127586.app859697.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
				return;
			}
		}
	}

	/**
	 * Pause is shown only while playing this screen's playlist; in every other case play is shown,
	 * so exactly one of the two buttons is visible when both exist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean show = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both ringtone actions return at once, so their broadcasts change nothing on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app859697.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			} else if ("com.mivorio.dev127586.app859697.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED take the manager's playlist,
	 * apply repeat and shuffle, sync it with the service and redraw the list; only LOADED also
	 * saves it and refreshes the now-playing UI. NOT_LOADED starts an expand, and an ERROR stops
	 * the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// && binds tighter than ||, so the service is not updated when it is missing, or
				// when it holds a playlist other than this screen's old one. The check runs before
				// the field is replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist is read from the manager's static slot, not from the
				// broadcast.
				Playlist loadedPlaylist = Radio243951_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updatePlaylistView();
					// Saving right after the load writes the repeat and shuffle modes just applied
					// back to the file.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						PlaybackState state = audioService.getState();
						if (state == PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
				return;
			} else if ("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resources instead.
				expandPlaylist();
				return;
			} else if ("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as for LOADED, taken before the playlist is replaced.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio243951_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updatePlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager's slot was empty.
				stopRefreshAnimation();
				return;
			} else if ("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra, when present, must name a PlaylistStatus constant or valueOf
				// throws.
				String statusName = intent.getStringExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
				return;
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track if it plays this list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The method does nothing without a service or a new playlist. A service with no playlist
		// just takes the new one, and so does a service already sharing this screen's instance.
		// Otherwise the service must hold the same list, or the method returns without handing
		// anything over. The callers assign the field to newPlaylist first, so playlist and
		// newPlaylist are the same object here.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int curTrack = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the track the service
					// is playing. Otherwise that track is searched for in the new list, first by
					// item and then by URI. Example: the service plays the item at index 4 but the
					// list now holds it at 6, so indexOf returns 6. Without a service item the
					// index becomes -1.
					if (curTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(curTrack), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							curTrack = newPlaylist.indexOf(serviceTrack);
							if (curTrack == -1) {
								curTrack = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							curTrack = -1;
						}
					}
					// An index not found (-1) is never applied, so the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(curTrack)) {
						newPlaylist.setCurrentIndex(curTrack);
					}
				}
				// The playback state is copied so rows drawn from the new playlist show the
				// service's real state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Its onReceive ignores every broadcast it gets.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The item id is the row position set in onCreateTrackContextMenu; -1 and unknown groups go to
	 * the base class. Every handled group returns true, and the play groups are also logged.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			// The progress dialog starts the lookup in onPrepareDialog, which reads trackInfoItem,
			// so the item must be stored before showDialog.
			if (groupId == CONTEXT_MENU_GROUP_INFO) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						trackInfoItem = track;
						showDialog(DIALOG_PROGRESS_ID);
					}
				}
				return true;
			}

			boolean trackPlayEvent = false;
			switch (groupId) {
				// Each sound type first needs write-settings access, then storage access in
				// setAsSoundWithPermission; the flag must be on for anything to happen.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(CONTEXT_MENU_GROUP_ALARM, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
						}
					}
					break;

				// An empty label falls back to naming the app. A null item or a missing playlist
				// shows an error toast and shares nothing.
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent i = null;
						int errorMsg = 0;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String sn = buildTrackLabel(track);
								if (sn.length() == 0) {
									sn = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, sn);

							} else {
								errorMsg = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorMsg = R.string.error_no_playlist;
						}
						if (errorMsg != 0) {
							Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					break;

				// Only downloadable items that are not live streams qualify. A PendingIntent is
				// built that asks AudioService to play this position in this playlist, along with
				// a nested PendingIntent that reloads the saved playlist. It goes to the bound
				// cache service, or in a DOWNLOAD intent when none is bound.
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the play and load intents do not match and overwrite each other.
							int requestCode = IdGenerator.next();

							Playlist list = playlist;
							String title = track.title;
							Intent completionIntent = new Intent("com.mivorio.dev127586.app859697.audio.action.PLAY", null, this, AudioService.class);
							completionIntent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", position);
							completionIntent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
							if (list != null) {
								completionIntent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_ID", list.id);
							}
							completionIntent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_MANAGER_PREFIX", Radio243951_PlaylistManager.getPrefsName());
							if (title != null && !title.isEmpty()) {
								completionIntent.putExtra("com.mivorio.dev127586.app859697.extra.TITLE", title);
							}
							Intent loadIntent = Radio243951_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
							completionIntent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pi = PendingIntent.getService(this, requestCode, completionIntent, 0);
							if (pi != null) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, true, pi);
								} else {
									Intent intent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
								trackPlayEvent = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// The same qualifying check as download-and-play, but without autoplay and without
				// a completion intent.
				case CONTEXT_MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(track.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; without it the request is dropped.
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}

				// Both play groups start playback of the row through playTrack.
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_PLAY_STREAM:
					playTrack(position);
					trackPlayEvent = true;
					break;

				case CONTEXT_MENU_GROUP_PAUSE: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case CONTEXT_MENU_GROUP_STOP: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				// For the service's current track this also resets the service's position. In
				// every case with a bound cache service the saved progress is set to 0, and the
				// list is redrawn only when something changed.
				case CONTEXT_MENU_GROUP_START_FROM_BEGINNING: {
					if (audioService != null && playlist != null) {
						boolean updateList = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							updateList = true;
						} else if (cacheService != null) {
							// A track that is not playing here only has its cached progress
							// cleared, and only when the cache service is bound.
							cacheService.setItemProgress(playlist.getUri(position), 0);
							updateList = true;
						}
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes through the bound cache service, or with a DELETE intent when none is
				// bound.
				case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteFromCache(track.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev127586.app859697.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			if (trackPlayEvent) {
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio243951");
			}
			return true;

		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Routes the control buttons. Play hands this playlist to the service and plays its current
	 * index, with 0 used only when there is no playlist. Pause and stop are sent only when a
	 * service exists.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev127586.app859697.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev127586.app859697.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio243951");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// With the service on this playlist, prev and next go to the service as rewind and
			// skip. Otherwise only the local cursor moves and the rows are redrawn, and without a
			// playlist a toast is shown.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode and shows the
			// matching toast.
			ShuffleMode mode;
			String msg;
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				mode = ShuffleMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = ShuffleMode.SEQUENTIAL;
				msg = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(mode, msg);
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF;
			// without a playlist it starts from OFF.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Each run flips the time view's visibility; start and stop on the controller are driven by
	 * the Paused state and the non-paused states.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service's position every second while it plays. A position of -1 shows 0:00. The
	 * runnable reposts itself through whichever view exists only while isPlaying is true, so the
	 * chain ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Acts only while the service plays this screen's playlist. It sets the title if the title
	 * view is not cached, shows the current position or 0:00, starts the one-second updater while
	 * playing, and sets the play and pause buttons.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only here, when trackTitleView is null, which is why
				// playTrack and onStop clear that field.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				String line = null;
				if (currentPosition != -1) {
					line = TimeFormat.format(currentPosition);
				} else {
					line = "0:00";
				}
				setCurrentTimeText(line);

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE action starts, so the
	 * service saves this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.action.SAVE", null, this, Radio243951_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		Radio243951_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds "title (artist, album, year)" using only the non-empty parts, then adds the URI for
	 * remote items. Example: title "Morning", artist "Band", empty album, year "1999" gives
	 * "Morning (Band, 1999)". Without a title the URI alone is used.
	 */
	private String buildTrackLabel(AudioItem item) {
		String result = "";
		if (item != null) {
			String sn = item.title;
			if (sn != null && sn.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The brackets appear only when at least one of artist, album or year is present,
				// so a bare title stays unbracketed.
				if (hasArtist || hasAlbum || hasYear) {
					sn += " (";
					if (hasArtist) {
						sn += artist;
						if (hasAlbum) {
							sn += ", " + album;
						}
						if (hasYear) {
							sn += (", " + year);
						}
					} else {
						if (hasAlbum) {
							sn += album;
							if (hasYear) {
								sn += ", " + year;
							}
						} else if (hasYear) {
							sn += year;
						}
					}
					sn += ")";
				}
				result = sn;
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				// This branch handles an item with no title, where the URI is used with no remote
				// check.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		// A result is wrapped in the listening_to text; with neither title nor uri it is empty.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio243951_activity_title);
	}

	/**
	 * Parent class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Returning from the write-settings screen retries the stored sound request once access is
	 * granted, or drops it. Other request codes pass straight to the base class.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent intent) {
		if (reqCode == ACTIVITY_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(reqCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The scroll position is saved on every pause so the list reopens at the same row.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * The progress dialog's cancel stops the running lookup and removes the dialog, so the next
	 * showDialog builds and prepares it fresh. The info dialog keeps its inflated view in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState; OK and cancel both clear
	 * showingTrackInfo.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS_ID: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancel with no lookup running leaves the dialog and trackInfoItem as
						// they are.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS_ID);
						}
					}
				});
			}
			break;

			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section is shown with its heading and line only when its text is
	 * non-empty, and hidden with GONE otherwise; a missing title shows track_has_no_title. For the
	 * progress dialog, the lookup for trackInfoItem starts here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			// Nothing is filled when the dialog was not meant to be shown or its view was never
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View ah = trackInfoView.findViewById(R.id.artist_heading);
				View al = trackInfoView.findViewById(R.id.artist_line);
				TextView at = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (ah != null) {
						ah.setVisibility(View.VISIBLE);
					}
					if (al != null) {
						al.setVisibility(View.VISIBLE);
					}
					if (at != null) {
						at.setText(trackInfoArtist);
						at.setVisibility(View.VISIBLE);
					}
				} else {
					if (ah != null) {
						ah.setVisibility(View.GONE);
					}
					if (al != null) {
						al.setVisibility(View.GONE);
					}
					if (at != null) {
						at.setVisibility(View.GONE);
					}
				}

				View lh = trackInfoView.findViewById(R.id.album_heading);
				View ll = trackInfoView.findViewById(R.id.album_line);
				TextView lt = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (lh != null) {
						lh.setVisibility(View.VISIBLE);
					}
					if (ll != null) {
						ll.setVisibility(View.VISIBLE);
					}
					if (lt != null) {
						lt.setText(trackInfoAlbum);
						lt.setVisibility(View.VISIBLE);
					}
				} else {
					if (lh != null) {
						lh.setVisibility(View.GONE);
					}
					if (ll != null) {
						ll.setVisibility(View.GONE);
					}
					if (lt != null) {
						lt.setVisibility(View.GONE);
					}
				}

				View yh = trackInfoView.findViewById(R.id.year_heading);
				View yl = trackInfoView.findViewById(R.id.year_line);
				TextView yt = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yh != null) {
						yh.setVisibility(View.VISIBLE);
					}
					if (yl != null) {
						yl.setVisibility(View.VISIBLE);
					}
					if (yt != null) {
						yt.setText(trackInfoYear);
						yt.setVisibility(View.VISIBLE);
					}
				} else {
					if (yh != null) {
						yh.setVisibility(View.GONE);
					}
					if (yl != null) {
						yl.setVisibility(View.GONE);
					}
					if (yt != null) {
						yt.setVisibility(View.GONE);
					}
				}

				View sh = trackInfoView.findViewById(R.id.shoutcast_heading);
				View sl = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView st = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (sh != null) {
						sh.setVisibility(View.VISIBLE);
					}
					if (sl != null) {
						sl.setVisibility(View.VISIBLE);
					}
					if (st != null) {
						st.setText(trackInfoShoutcast);
						st.setVisibility(View.VISIBLE);
					}
				} else {
					if (sh != null) {
						sh.setVisibility(View.GONE);
					}
					if (sl != null) {
						sl.setVisibility(View.GONE);
					}
					if (st != null) {
						st.setVisibility(View.GONE);
					}
				}

				View dh = trackInfoView.findViewById(R.id.description_heading);
				View dl = trackInfoView.findViewById(R.id.description_line);
				TextView dt = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (dh != null) {
						dh.setVisibility(View.VISIBLE);
					}
					if (dl != null) {
						dl.setVisibility(View.VISIBLE);
					}
					if (dt != null) {
						dt.setText(trackInfoDescription);
						dt.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the new
						// description text has been laid out.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (dh != null) {
						dh.setVisibility(View.GONE);
					}
					if (dl != null) {
						dl.setVisibility(View.GONE);
					}
					if (dt != null) {
						dt.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS_ID) {
			// A live stream fetches stream metadata when its URL differs from lastBadHtml, and
			// otherwise shows the info at once with empty stats. Other items read their info from
			// an asset or over the network.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask ft = new MetadataFetchTask(new Radio243951_TrackSourceListener(this, item));
						trackInfoTask = ft;
						ft.execute(item.uri);
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}

				} else {
					trackInfoItem = item;
					final TrackInfoCallback listener = new Radio243951_TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetInfoLoader task = new AssetInfoLoader(listener);
						trackInfoTask = task;
						try {
							String urlPath = item.uri;
							// Assets are opened under the playlist folder when one is set: folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								urlPath = assetFolder + "/" + urlPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(urlPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// A failed asset open clears the lookup and posts the error notifier
							// to the main thread.
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Radio243951_TrackInfoErrorNotifier(this));
							}
						}
					} else {
						NetworkInfoLoader task = new NetworkInfoLoader(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}

				}
			} else {
				// Without an item there is nothing to look up, so the dialog is removed in a
				// posted runnable rather than from inside this prepare call.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the lookup state, then on the main thread swaps the progress dialog for the info
	 * dialog. Only the title, description and stream stats are filled; artist, album and year are
	 * blanked and the scroll is reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			final String trackTitle = item.title;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_ID);
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = "";
					// The stats are skipped for null or for the object returned by
					// ListenerStats.empty(), which is compared by reference.
					if (info != null && info != ListenerStats.empty()) {
						String separator = System.getProperty("line.separator");

						// A song title is added under the item title after a blank line, e.g.
						// "Station", separator, separator, "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator
									+ separator + info.getSongTitle();
						}

						// A non-zero status reads as online; each stat has its own line.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = status
								+ separator + listeners
								+ separator + peakListeners
								+ separator + maxListeners
								+ separator + bitrate;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml, including every URL while
	 * lastBadHtml is null.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !(url.equals(lastBadHtml));
	}

	/**
	 * True only with a bound cache service and a non-empty name whose file exists in the cache
	 * directory.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * One Toast is reused, so each new message replaces the text of the last instead of queueing
	 * another toast.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The keys must match those read in onCreate exactly, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		AudioItem item = trackInfoItem;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise the
		// last stored value is saved with the rest only when the scroll view is found here.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, unregisters the receivers and drops cached
	 * views. Nulling the receivers lets the next onStart register them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio243951_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested covers a bind whose connection never arrived, so it is still unbound here.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;

		}

		// The cached views are dropped so they are looked up again on the next start.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		// audioService is cleared before super.onDestroy, so late callbacks that check for null do
		// nothing.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Marks a configuration change in progress; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1 to 3 are the context menu sound groups used in setAsSoundWithPermission, and
	 * the row comes from pendingTrackIndex. The pending request is cleared after every result,
	 * including codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Shared preferences for PLAYLIST_MODE and REPEAT_MODE, under a fixed name rather than this
	 * activity's own preferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev127586.app859697.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Prefers this screen's playlist mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Always returns OFF; loaded playlists are given this repeat mode.
	 */
	private static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Brings cache records in line with the files on storage and with what the service is playing,
	 * for each playlist item. The activity field must be set before execute, since every step
	 * reads through it. The Boolean result says whether any record changed, and onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio243951 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isAvailable();

				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another list, isCurrent is computed against
					// AudioItem.empty(); the status update further down also requires sameList.
					AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					modified = false;
					// The loop checks isCancelled on each pass, so cancelling in onStop ends it
					// between items.
					for (int idx = 0; idx < count && !isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.matches(currentTrack);

						// Items without a cache record are skipped here but can still get a
						// playback status below.
						if (activity.cacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A cached flag is cleared when storage is unavailable or the file is
							// missing; a DOWNLOADED record without the flag is flagged if its file
							// exists, and set to NONE otherwise.
							if (cacheItem.cached) {
								// A cached flag is dropped when storage is unavailable or when the file is gone.
								if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheState.NONE);
								}
								modified = true;
							}

							CacheState cacheState = cacheItem.state;
							// A QUEUED record starts downloading when the network is available and
							// the item qualifies. PLAYING or STREAMING on any row that is not the
							// service's current track becomes STOPPED. The state is the one read
							// before the changes above.
							if (autoDownload && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!sameList || !isCurrent)) {
								activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
								modified = true;
							}
						}

						// The current row's status follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, unchanged otherwise.
						if (sameList && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
								}
								modified = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
								modified = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run: a record already consistent with
					// storage is skipped, and any other changes and sets modified.
					int count = activity.playlist.size();
					modified = false;
					for (int idx = 0; idx < count && !isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.cacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boolean, boxed, so the cast holds.
			Boolean modified = (Boolean) result;

			// A cancelled task or one with no changes leaves the list as drawn.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
