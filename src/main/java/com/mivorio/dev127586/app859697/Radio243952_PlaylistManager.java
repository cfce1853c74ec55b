/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through in-process local broadcasts. onHandleIntent picks a branch by action. LOAD
 * reads a file with a PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from
 * four string-array resources with a PlaylistBuilder, and SAVE writes the current playlist to a
 * file. The last loaded or expanded playlist is kept in a static field that the static accessors
 * read and replace. Every status change is mirrored into SharedPreferences so other components can
 * query progress statically, and a CANCEL intent is caught in onStartCommand to flag and stop the
 * running work.
 */
package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev127586.app859697.Playlist.PlaylistBuilder;
import com.mivorio.dev127586.app859697.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Radio243952_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch taken in onHandleIntent; each of them, like every broadcast
     * action below, begins with ACTION_PREFIX.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.action.CANCEL";
    private static final String ACTION_PREFIX = "com.mivorio.dev127586.app859697.Radio243952.PlaylistManager.";

    /**
     * Broadcast actions sent through the local broadcaster; receivers tell outcomes apart by
     * action and read EXTRA_STATUS, EXTRA_FILENAME and EXTRA_PLAYLIST_ID where present.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys carried on outgoing broadcasts and on load requests; unlike the actions, these
     * keys do not start with ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev127586.app859697.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev127586.app859697.PlaylistManager.extra.STATUS";

    /**
     * String-array resource ids read by the expand branch; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev127586.app859697.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Age limit for a loaded file in milliseconds. A value of 0 or less accepts any age, and when
     * the extra is absent the load branch uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev127586.app859697.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev127586.app859697.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PLAYLIST_STATUS = "com.mivorio.dev127586.app859697.Radio243952.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the last status set; broadcasts read this copy, while other components
     * read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Loader or saver for the running request; volatile because onStartCommand and onDestroy run
	 * on the main thread and mark it cancelled while the worker thread uses it.
	 */
	private volatile PlaylistLoader fileStore;
	private volatile PlaylistBuilder expander;
	/**
	 * Set to true by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives one service instance: IntentService stops itself when its
	 * queue empties, and the next request still sees the same playlist.
	 */
	private static Playlist currentPlaylist;

    public Radio243952_PlaylistManager() {
        super("Radio243952_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD,null,context,Radio243952_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME,filename);
	    // Zero makes the age check in loadPlaylist short-circuit on maxAgeMillis <= 0.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Set before onHandleIntent can run; every broadcast helper below uses it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
	    // Cancel worker threads in the background
	    if (status != PlaylistStatus.SAVING) {
		    // While a save is in progress its loader is not marked cancelled; an expansion is
		    // cancelled whatever the status.
		    if (fileStore!=null&&(fileStore.isPending()||fileStore.isRunning())) {
				fileStore.state = PlaylistLoader.LoadState.CANCELLED;
		    }
	    }
	    if (expander!=null&&(expander.isPending()||expander.isRunning())) {
			expander.cancel();
	    }
	    super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day, and applies only when the
				// extra is absent; createLoadIntent always sends 0.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000*60*60*24);

				Playlist playlist = null;
				if (null!=filename&&!"".equals(filename)) {
					playlist = loadPlaylist(filename,maxAgeInMillis);
					// loadPlaylist leaves the status at LOADING when its loader was cancelled, so
					// cancellation is checked here, before the null-playlist branch, to report
					// CANCELLED_LOADING instead of a not-loaded result.
					if (cancelled
							|| (fileStore!=null&&fileStore.isCancelled())
							|| (expander!=null&&expander.isCancelled())
							) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
						return;
					}
				} else {
					// Filename not passed in
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error
					broadcastError(filename,null);
					return;
				}

				if (null!=playlist) {
	                // Broadcast loaded message
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on success; a failed load keeps the
					// previous one for later expand or save requests.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
	            } else {
					// Failed to load - Broadcast failure message
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is the one loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS,status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expansion works from one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist!=null) {
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
		            Playlist playlist = null;

					// A cancel received during an earlier request still counts here, because the
					// flag is never reset.
					if (cancelled) {
						// Cancelled before expanding tracks
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (null!=resources) {
							expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (null!=expander) {
								// All four ids must name string-array resources. The builder takes
								// id and title from the source playlist in its constructor, and
								// the other metadata is copied before expandTracks runs.
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.url = sourcePlaylist.url;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								playlist = expander.expandTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a builder cancelled mid-run reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander!=null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (null!=playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist!=null) {
			                // Broadcast expanded message
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
		                    broadcaster.sendBroadcast(broadcastIntent);
		                }

			            // Save if playlist expanded ok
			            if (saveAfterExpanding) {
			                // Runs within the same request, so SAVED or ERROR_SAVING replaces
			                // EXPANDED as the persisted status, and its broadcast follows the
			                // expanded one.
			                savePlaylist(playlist,filename);
						}
		            } else {
						// Expanding tracks failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this request is handled, including the
				// result of any expansion queued before it.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the loader and builder while an earlier request is still running on the worker.
        if (intent!=null&&ACTION_CANCEL.equals(intent.getAction())) {
			// User cancelled operation
			cancelled = true;
			// Interrupt background threads
			if (fileStore!=null) {
				fileStore.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			// Stop service
			stopSelf();
	    }
	    // The superclass still queues the cancel intent, and it reaches onHandleIntent, where it
	    // does nothing.
	    return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only for a file that loaded without cancel or failure and is within the
     * age limit. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING when cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
	    fileStore = new PlaylistLoader();
        if (null!=fileStore) {
            try {
                // Captured before loading, so the age is measured from when the load began.
                long currentTime = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
	                // Look at last updated time of playlist
                    long playlistAge = (currentTime - fileStore.timestamp);
                    // Example with the one-day default: a file stamped 2 hours ago has an age of
                    // 7,200,000 ms, within 86,400,000, so it is FRESH. A timestamp in the future
                    // gives a negative age, which is STALE unless the limit is 0 or less.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
	                    // The playlist is recent
						playlist = fileStore.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller replaces the static current
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);
	                } else {
	                    // The playlist is too old
						playlist = null;
						setStatus(PlaylistStatus.STALE);
               		}
				} else if (fileStore.hasFailed()) {
					// A loader that was cancelled but has not failed sets no status, leaving
					// LOADING for the caller's cancellation check.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException fnfe) {
                // Failed to load playlist file
                playlist = null;
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Failed to load playlist file
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
	    return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both the save action and save-after-expanding end here. A null playlist, or a null or
        // empty filename, fails with ERROR_SAVING before any write is attempted.
        if (playlist==null||filename==null||"".equals(filename)) {
            // Nothing to save or nowhere to save it
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);

        } else {
			// Save playlist
			setStatus(PlaylistStatus.SAVING);
			// Kept in fileStore so a cancel can reach it; onDestroy leaves it alone while the
			// status is SAVING.
			fileStore = new PlaylistLoader(playlist);
			if (null!=fileStore) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
        }
    }

    /**
     * The in-memory status must be set before broadcastError reads it, which is why each error
     * path calls this first.
     */
    private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    saveStatus(KEY_STATUS,status);
    }

    /**
     * Reads the persisted copy, so it still reports the last request after the service has
     * stopped; a missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_STATUS,MODE_PRIVATE);
        if (null!=sp) {
            if (sp.contains(KEY_STATUS)) {
                // The stored strings are enum names written by saveStatus, which valueOf maps back
                // to constants.
                status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
	    // EXPANDING also counts as loading.
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
	    // EXPANDING also counts here, because an expansion can end in savePlaylist when
	    // save-after-expanding is set.
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PLAYLIST_STATUS, MODE_PRIVATE);
        if (null!=sp) {
            SharedPreferences.Editor sped = sp.edit();
            if (null!=sped) {
	            sped.putString(key,value.name());
	            // commit blocks until the value is written; every setStatus call comes from the
	            // worker thread.
	            sped.commit();
	        }
	    }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers which failure occurred. For example, an empty filename on load arrives
        // as ERROR_LOADING, and a cancel during expansion arrives as CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (null!=filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (null!=playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

    /**
     * Null until a load succeeds or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	    Radio243952_PlaylistManager.currentPlaylist = playlist;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
