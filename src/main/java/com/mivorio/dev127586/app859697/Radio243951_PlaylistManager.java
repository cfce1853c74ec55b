/*
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, reporting each outcome through local broadcasts. onHandleIntent sends LOAD, EXPAND and
 * SAVE to loadPlaylist, expandPlaylist and savePlaylist, which record progress with setStatus in
 * both a volatile field and shared preferences, so the static helpers can read it from other
 * components. The static currentPlaylist carries results between requests: a load or expand
 * replaces it, and expand and save read it, so an expand or save needs an earlier successful load.
 * CANCEL is handled in onStartCommand on the main thread by flagging and cancelling whichever task
 * is held.
 */
package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio243951_PlaylistManager extends IntentService {

	// Prefs
	private static final String PREFS_FILENAME = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";
    
    // Actions
	private static final String ACTION_LOAD = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app859697.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev127586.app859697.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app859697.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Defaults
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // One day 24*60*60*1000.

	/**
	 * Static, so it is shared by every instance and outlives the service while the process lives;
	 * written by LOAD and EXPAND on the worker thread, read by EXPAND and SAVE, and reachable from
	 * outside through the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set by CANCEL and not cleared anywhere in this class, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader during a LOAD, and savePlaylist reuses it for the saver during a SAVE;
	 * onDestroy tells the two apart by status.
	 */
	private volatile Playlist.PlaylistLoader loadTask;

	/**
	 * Set in onCreate, before any intent reaches onHandleIntent; every broadcast helper depends on
	 * it.
	 */
	private LocalBroadcastManager localBroadcast;


	public Radio243951_PlaylistManager() {
		super("Radio243951_PlaylistManager");
	}

	// Builds an intent that loads the given playlist file regardless of its age.
	static Intent createLoadIntent(final Context context,
								   final String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio243951_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, fileName);

		// A max age of 0 turns off the staleness test in loadPlaylist, whereas an intent without
		// this extra falls back to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader was cancelled
	 * or failed. A failure is stored as ERROR_LOADING; a cancel leaves the status to the caller.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		PlaylistStatus resultStatus = null;
		Playlist result = null;

		loadTask = new Playlist.PlaylistLoader();
		
		if (null != loadTask) {

			try {
				// Sampled before the read, so the read's own duration is not counted in fileAge.
				long millis = System.currentTimeMillis();
				
				// Read the playlist file.
				loadTask.load(this, fileName);

				// A cancel leaves resultStatus null, so status stays LOADING and onHandleIntent
				// sets CANCELLED_LOADING after it checks the task.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					// Task was cancelled or failed or something.
					if (loadTask.hasFailed()) {
						resultStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
				else {
					
					long fileAge = millis-loadTask.timestamp;
					
					// With the one-day default, a file stamped 25 hours ago gives fileAge 90000000
					// > 86400000 and is STALE; a stamp in the future gives a negative age and is
					// STALE too. With maxAgeMilliSecs 0 neither test runs.
					if (maxAgeMilliSecs > 0L && (fileAge < 0 || (fileAge > maxAgeMilliSecs))) {
						resultStatus = PlaylistStatus.STALE;						
					}
					else {
						result = loadTask.buildPlaylist(this);
						// FRESH is stored and AudioService notified before onHandleIntent checks
						// for a cancel, so both still happen when that check then reports
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			
			catch (FileNotFoundException e1) {
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING, so receivers of
				// PLAYLIST_NOT_LOADED can tell the two apart.
				resultStatus = PlaylistStatus.NOT_FOUND;
			}

			catch (IOException e) {
				e.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			
			// Success already stored FRESH above, so only failure outcomes reach this step.
			if (null != resultStatus) {
				setStatus(resultStatus);
			}
		}

		return result;
	}

	/**
	 * Reads the status last committed by setStatus, possibly by another instance, and gives
	 * UNKNOWN when none was stored. A stored string that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		String key = STATUS_PREF_NAME;
		
		SharedPreferences prefs
			= context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		
		if (null != prefs && prefs.contains(key)) {
			result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev127586.app859697.Radio243951.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio243951_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read preferences, not the in-memory field, so callers can use them without a
	 * running service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return (PlaylistStatus.LOADING == tmpStatus || PlaylistStatus.EXPANDING == tmpStatus);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return (PlaylistStatus.SAVING == tmpStatus || PlaylistStatus.EXPANDING == tmpStatus);
	}

	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (null != ed) {
				ed.putString(key, value.name());
				
				// commit writes synchronously on the calling thread, so a readStatus right after
				// setStatus already sees the new value.
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING, loadTask holds the saver, so it is left to finish; otherwise a pending or
		// running load is marked CANCELLED.
		if (PlaylistStatus.SAVING != status) {
			if (null != loadTask && (loadTask.isPending() || loadTask.isRunning()) ) {
				// Cancel it.
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (null != expandTask && (expandTask.isPending() || expandTask.isRunning()) ) {
			// Cancel it.
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent notificationIntent = null;
		
		if (null != intent) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				// Load or reload the file 
				Playlist playlist;

				// A null or empty filename is reported as ERROR_LOADING without reading anything.
				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					
					// Checked before the playlist, so a cancel wins even when loadPlaylist
					// returned one; a cancelled expandTask left from an earlier EXPAND on this
					// instance also counts.
					if (cancelled
					 || (null != loadTask && loadTask.isCancelled())
					 || (null != expandTask && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					}
					else if (null != playlist) {
						// Broadcast status & new playlist here.
						if (null != playlist) {
							notificationIntent =
									new Intent();
							
							notificationIntent.setAction(
							BROADCAST_PLAYLIST_LOADED);
							
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = playlist;
							
							notificationIntent.putExtra(
									EXTRA_FILENAME, filename);							
							
							notificationIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							
							localBroadcast.sendBroadcast(notificationIntent);
						}
					}
					else {
						// Broadcast that no playlist was loaded, with the current status.
						notificationIntent =
								new Intent();
						
						notificationIntent.setAction(
						BROADCAST_PLAYLIST_NOT_LOADED);
						
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notificationIntent.putExtra(
								EXTRA_STATUS, status.name());
						
						notificationIntent.putExtra(
								EXTRA_FILENAME, filename);
						
						localBroadcast.sendBroadcast(notificationIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the tracks in the current playlist from the
				// resource arrays given in the intent, and optionally
				// save the updated playlist to a file.
				String playlistId = null;
				// Read once into a local, so the whole expand works from one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist anchorPlaylist = currentPlaylist;
				final Playlist newPlaylist;
				boolean saveAfterExpanding = false;

				if (null != anchorPlaylist) {
					playlistId = anchorPlaylist.id;
				
					// Each id must name a string array resource; the four arrays are passed to
					// expandTracks side by side.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving also needs the boolean extra; an empty filename turns it off, while a
					// null one passes this test and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding =
							"".equals(filename) == false
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					newPlaylist = expandPlaylist(anchorPlaylist, filesResId, titlesResId, descResId, typesResId);

					// The builder's own cancel flag decides here, because a cancel from
					// onStartCommand can arrive while expandTracks runs.
					if (null != expandTask && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != newPlaylist) {
						// With saving, status goes EXPANDING, EXPANDED, SAVING, then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						// Broadcast status & updated playlist ID here.
						if (null != newPlaylist) {
							notificationIntent =
									new Intent();
							
							notificationIntent.setAction(
							BROADCAST_PLAYLIST_EXPANDED);
							
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;
							
							notificationIntent.putExtra(
									EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							localBroadcast.sendBroadcast(notificationIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null one, as before any successful LOAD,
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,
							intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}


	/**
	 * Sends the current status, so callers must call setStatus first; filename and playlistId are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent notificationIntent =
				new Intent();
		
		notificationIntent.setAction(
		BROADCAST_ERROR);
		
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

		notificationIntent.putExtra(
				EXTRA_STATUS, status.name());

		if (null != filename) {
			notificationIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != playlistId) {
			notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcast.sendBroadcast(notificationIntent);
	}

	/**
	 * The field serves this instance and onDestroy, the preference serves readStatus callers
	 * elsewhere.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(STATUS_PREF_NAME, newStatus);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Both a null and an empty filename are rejected before any saver is built.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Overwrites loadTask, so a later onDestroy during SAVING sees the saver, not the last
			// loader.
			loadTask = new Playlist.PlaylistLoader(playlist);

			if (null == loadTask) {
				return;
			}
			
			try {
				loadTask.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver reading the status sees it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Copies the anchor's id, title and metadata into a builder and adds tracks from four string
	 * arrays; returns null when a cancel came earlier or when the anchor or resources are missing.
	 */
	private Playlist expandPlaylist(Playlist anchorPlaylist,
									int filesResId,
									int titlesResId,
									int descResId,
									int typesResId) {
		Playlist result = null;
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, anchorPlaylist.id);
		}
		else if (null != anchorPlaylist) {
			Resources res = getResources();
			
			if (null != res) {
				// Kept in the field so onStartCommand and onDestroy can cancel it while
				// expandTracks runs.
				this.expandTask = new Playlist.PlaylistBuilder(anchorPlaylist.id, anchorPlaylist.title);
				
				if (null != (this.expandTask)) {
					String[] filenames = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descResId);
					String[] trackTypes = res.getStringArray(typesResId);
		
					Playlist.PlaylistBuilder pb = this.expandTask;
					
					pb.description = anchorPlaylist.description;
					pb.copyright = anchorPlaylist.copyright;
					pb.author = anchorPlaylist.author;
					pb.imageUrl = anchorPlaylist.imageUrl;
					pb.ownerClassName = anchorPlaylist.ownerClassName;
		
					result = pb.expandTracks(filenames, titles, descriptions, trackTypes)
							.build();
				}
			}
		}

		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (null != loadTask) { // Attempt to cancel it.
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (null != expandTask) {
					expandTask.cancel();
				}

				// stopSelf leads to onDestroy, which cancels any task still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent notificationIntent =
				new Intent();
		
		notificationIntent.setAction(
		BROADCAST_PLAYLIST_SAVED);
		
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

		notificationIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcast.sendBroadcast(notificationIntent);
	}

}
