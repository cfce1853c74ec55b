package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Status is stored in SharedPreferences so the static queries can read it from any component, and
 * results go out as local broadcasts.
 */
public class Radio243950_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app859697.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev127586.app859697.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app859697.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String WHERE_FROM_KEY_PREFIX = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev127586.app859697.Radio243950.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Playlist currently loaded
	private static Playlist lastPlaylist = null;

	// Used to track current status of playlist loading and expanding
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// For sending broadcasts that playlist is loaded, expanded, or error
	private LocalBroadcastManager broadcastManager;

	// Loader is used to check if current playlist is fresh enough or to load playlist
	private volatile Playlist.PlaylistLoader loader;

	// Expander is used to build the expanded playlist from the resource arrays
	private volatile Playlist.PlaylistBuilder expander;

	// Flag to drop out of expanding task if user cancels playlist
	private volatile boolean cancelled = false;

	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public Radio243950_PlaylistManager()
	{
		super("Radio243950_PlaylistManager");
	}

	// Creates an intent for requesting that a playlist be loaded in the background
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio243950_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a saved copy of any age
		// is accepted. The 24-hour default in onHandleIntent applies only when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale or the loader was cancelled. Status
	 * is set to say which, and the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Try to load the file
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before reading, so the time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					boolean fresh = true;

					// Check if playlist is older than max age
					if (maxAgeMillisecs > 0)
					{
						// Example: maxAge 86400000 ms with a file saved 25 h ago gives 90000000
						// ms, which is more than the max age, so the playlist is STALE.
						long createdMillisecs = now - loader.timestamp;
						// A negative age means the saved time is later than now. That is also
						// treated as stale rather than fresh.
						if ((createdMillisecs < 0) || (createdMillisecs > maxAgeMillisecs))
						{
							fresh = false;
							setStatus(PlaylistStatus.STALE);
						}
					}

					if (fresh)
					{
						// AudioService hears about the playlist here, before onHandleIntent calls
						// setPlaylist and broadcasts it.
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Tell the audio service about the playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// Playlist file has not been saved locally
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				// Error reading playlist file
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gets the status which indicates if the playlist is loading, loaded, error, or other state
	 * Reads the value from SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences cfg = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (cfg != null)
		{
			if (cfg.contains(STATUS))
			{
				// Only names written by putStatus are expected here. valueOf throws for any string
				// that is not a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(cfg.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Gets prefix for shared preferences keys, so they are unique to this service
	 * @return prefix for shared preferences keys
	 */
	public static String getKeyPrefix()
	{
		return WHERE_FROM_KEY_PREFIX;
	}


	/**
	 * Saves the playlist so that it will be available to others
	 *
	 * @param aPlaylist The playlist to save
	 */
	static void setPlaylist(Playlist aPlaylist)
	{
		// Static, so the playlist outlives this service instance and is shared with every caller
		// in the process.
		lastPlaylist = aPlaylist;
	}

	private void savePlaylist(Playlist aPlaylist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// below.
		if ((aPlaylist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					// Returning here keeps a successful save from falling through to the error
					// path.
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		// This is reached when validation fails or the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field feeds onDestroy and this instance's broadcasts. The preference feeds getStatus
		// for other components.
		status = newStatus;

		putStatus(STATUS, newStatus);
	}

	private void sendSavedBroadcast(String filename)
	{
		// Send a broadcast indicating that the playlist has been saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences cfg = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (cfg != null)
		{
			SharedPreferences.Editor ed = cfg.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				ed.commit();
			}
		}
	}

	/**
	 * Send a broadcast indicating that there was an error creating the playlist.
	 * One of filename or playlistId will be set, depending on whether the playlist
	 * was loaded/saved (filename) or expanded (playlistId) when the error occured.
	 *
	 * @param filename Name of file used for loading or saving
	 * @param playlistId Id of playlist being expanded
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status first, so this extra carries the reason for the failure.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist currently loaded. Can be null if no playlist has been loaded.
	 * @return The playlist currently loaded
	 */
	static Playlist getPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Indicates whether this service is expanding the playlist
	 * @param context Context for getting shared preferences
	 * @return True if expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether this service is loading or expanding the playlist
	 * @param context Context used to get shared preferences
	 * @return True if loading or expanding the playlist
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether this service is saving or expanding the playlist,
	 * where expanding can end with saving the playlist.
	 * @param context Context used for getting status from shared preferences
	 * @return True if saving or expanding the playlist
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If loader is working and service is being destroyed, cancel
		// loading the playlist
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					// The loader is cancelled by setting its state, which onHandleIntent then sees
					// through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// If expander is working and service is being destroyed, cancel
		// expanding the playlist
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename check, so isLoading is true from the start of
				// the request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// If the service was not cancelled
				if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
						((expander == null) || !expander.isCancelled()))
				{
					// If we have a playlist, broadcast it
					if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getPlaylist see the new one.
							setPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					// Send broadcast saying we were unable to load the playlist
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				// User or system cancelled process to load playlist
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING makes both isLoading and isSaving return true while the expand runs.
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist that we're expanding
				Playlist playlist = getPlaylist();
				if (playlist != null)
				{
					Playlist newPlaylist = null;
					// The id is kept so the error broadcasts below can name the playlist.
					final String playlistId = playlist.id;

					// Get the files, titles, and descriptions used to create the playlist, by using the
					// resource identifiers sent in the intent extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check, and
					// then savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder takes id and title here; the other metadata is copied
							// below.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								// Get the files, track titles, descriptions, and track types
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Expand the files and build the expanded playlist
								Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;
								builder.url = playlist.url;
								builder.ownerClassName = playlist.ownerClassName;
								newPlaylist = builder.expandTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The playlist could not be expanded. Either the user or the system cancelled.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					// If we have a playlist, broadcast it
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the audio service about the playlist
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getPlaylist see the expanded one.
							setPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving happens after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					// Send broadcast saying we were unable to expand the playlist
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				// No playlist to expand
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives. That lets a cancel reach a load
	 * or expand still running on the worker, instead of waiting in the queue behind it. This is
	 * why the fields it sets are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
