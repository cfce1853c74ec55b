/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through in-process local broadcasts. Every step
 * writes a PlaylistStatus both to a field and to private shared preferences, so other components
 * can poll progress through the static is... helpers even when no service instance exists. Loaded
 * and expanded playlists are kept in a static currentPlaylist. Expansion reads that playlist as
 * its skeleton, and a plain save writes it out, so both depend on an earlier load or
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, so they can
 * stop work that is already running.
 */
package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio243949_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use this prefix, while extra keys use EXTRA_PREFIX, which lacks
     * the Radio243949 segment; senders and receivers must build keys from the matching constant.
     */
    private static final String PREFIX = "com.mivorio.dev127586.app859697.Radio243949.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app859697.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last written status under the STATUS
     * key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev127586.app859697.Radio243949.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Mirrors the last setStatus value for checks inside this instance; volatile because onDestroy
     * reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when no status has ever been written; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reads the persisted status, so the answer reflects the last write even after the service has
     * stopped; for example, after a failed save it sees ERROR_SAVING and returns false.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared by all service instances and callers; replaced only after a successful load or
     * expand, or by setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Builds an intent that loads the given playlist file regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio243949_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the freshness test in loadPlaylist, because that test runs only
        // when maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String STATUS = "STATUS";

    public static String getPrefix() {
        return PREFIX;
    }

    private static Playlist currentPlaylist;
    /**
     * Replaced by every load and every save, so after a save it refers to the saving loader rather
     * than to the last loader that read a file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand paths once
     * their work returns.
     */
    private volatile boolean cancelled;

    public Radio243949_PlaylistManager() {
        super("Radio243949_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered in the same
        // process.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any long-running operations...

        // Cancel playlist loading, if running, unless a save is in progress.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancel playlist expansion, if running.
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }

        // Do parent chore.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored, and any action not matched below falls through with no status
        // change.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Signal that loading has begun.
                setStatus(PlaylistStatus.LOADING);

                // Fetch the filename for the JSON playlist file...
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Fetch the max age of an acceptable playlist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // If the extra is absent, the max age defaults to one day. A missing or empty
                // filename reports ERROR_LOADING without touching the loader.
                if (filename != null && !"".equals(filename)) {

                    // Attempt to load the playlist data...
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from the flag, the loader or the builder wins over a playlist that
                    // was read, giving CANCELLED_LOADING and leaving currentPlaylist unchanged,
                    // even though loadPlaylist may already have passed that playlist to
                    // AudioService.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                        && (this.builder == null || !this.builder.isCancelled())) {

                        // A null playlist here means loadPlaylist has already stored STALE,
                        // NOT_FOUND or ERROR_LOADING, and the NOT_LOADED broadcast forwards that
                        // status so receivers can tell which one happened.
                        if (playlist != null) {

                            // Notify interested parties that loading has finished...
                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist see the new playlist; the status stays FRESH
                                // as set by loadPlaylist.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Signal that expansion has begun.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Copied to a local variable so a concurrent setCurrentPlaylist cannot swap the
                // skeleton partway through expansion.
                final Playlist skeleton = currentPlaylist;
                if (skeleton != null) {

                    final String playlistId = skeleton.id;

                    // Retrieve the array resource ids from the extras...
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one does not, because
                    // "".equals(null) is false, and savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Additional values are recovered from the current skeleton...
                    // Need to support abandoning of the expansion process here...
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        return;
                    } else if (skeleton != null) {
                        // Fetch the service's resources...
                        Resources resources = getResources();

                        // If resources and the playlist skeleton are available...
                        if (resources != null) {
                            // Create the builder for the skeleton playlist...
                            this.builder = new Playlist.PlaylistBuilder(skeleton.id, skeleton.folder);

                            // Assuming that the builder has been created...
                            if (this.builder != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);

                                // Recover the path prefix/suffix and the destination file extension from the current
                                // skeleton.
                                this.builder.pathPrefix = skeleton.pathPrefix;
                                this.builder.pathSuffix = skeleton.pathSuffix;
                                this.builder.extension = skeleton.extension;
                                // The expanded playlist inherits the skeleton's path prefix,
                                // suffix, extension and mode, so its track paths resolve the same
                                // way, and its owner, which the playing notification opens.
                                this.builder.expandMode = skeleton.mode;
                                this.builder.ownerClassName = skeleton.ownerClassName;

                                // Feed the builder.
                                playlist = this.builder.
                                        expandTracks(files, titles, descriptions, types).
                                        build();
                            }
                        }
                    }

                    // Checked after build, so a builder cancelled during expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested...
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist there is no skeleton to expand, so the error
                    // broadcast carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Signal that saving has begun.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist, or a null or empty filename, makes savePlaylist report
                // ERROR_SAVING without writing anything.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A failure is stored as ERROR_LOADING; a cancel leaves the status to the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before load so the age is measured from the start of the request. With
                // the one-day default (86,400,000 ms), a file stamped 90,000,000 ms earlier is
                // STALE, and a timestamp later than originMillis gives a negative age, which is
                // also STALE.
                final long originMillis = System.currentTimeMillis();
                this.loader.load(this, filename);

                // Read the playlist only if loading was not aborted.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    // Reject any playlist that is outside the maximum age threshold.
                    final long ageMillis = originMillis - this.loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Read the selected file into a playlist object.
                        result = this.loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {

                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist so it can write it out; storing it in
            // this.loader lets onDestroy and cancel requests reach it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

        // Invalid input and an IOException both end here, so each failed save gives ERROR_SAVING
        // plus an error broadcast that carries the filename when it is not null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which kind of error occurred, because every failure
        // shares the single BROADCAST_ERROR action.
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(error);
    }

    /**
     * The field serves checks inside this instance, and the preference serves the static readers;
     * both must be updated together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves to its next step or broadcast.
                edit.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader and builder while the worker is still busy. The cancel intent itself is
        // queued afterward and does nothing in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the loader and
                // builder cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
