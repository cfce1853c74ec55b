/*
 * Keeps a map of audio items for the current map file, runs downloads, saves and loads of that map
 * through worker services, and reports changes by local broadcast. Requests arrive through
 * onStartCommand or the AudioCacheApi methods; four receivers registered in onCreate turn worker
 * broadcasts back into map updates, and results stamped for another map file go to
 * AudioCacheUpdater. download raises activeDownloads and each finished, cancelled or failed
 * pending download lowers it; at zero the map is saved if changed and the foreground notification
 * ends. saveFileName and loadFileName name the save and load in flight, so stale results are
 * ignored. onCreate must run first.
 */
package com.mivorio.dev127586.app859697;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the same state through the AudioCacheApi methods below, since onBind wraps
 * this instance; started clients reach it through onStartCommand actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity given to every AudioCacheMap this class creates: the field initializer, the
     * replacement in onCreate and the new map in setCurrentFile.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Wall-clock time of the last change to the current map: a status change, a LOADED result or a
     * merge. hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moved only by a SAVED that matches saveFileName, and then to saveStartTime rather than to
     * the time SAVED arrives.
     */
    private long lastSaveTime;
    /**
     * Time the save named by saveFileName was started; becomes lastSaveTime if that save succeeds.
     */
    private long saveStartTime;
    /**
     * Name of the save in flight, or empty when none. startSaver refuses a second save of this
     * name, and the saver receiver ignores results for any other name.
     */
    private String saveFileName;
    /**
     * Name of the normal load in flight, or empty when none; loadFile refuses to start it again,
     * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR are only reported when they name it.
     * mergeAndDelete loads do not set it.
     */
    private String loadFileName;

    /**
     * Promotes the service with the same notification id that PROGRESS later passes to notify, so
     * progress updates replace this foreground notification instead of adding another.
     */
    private void showForeground(Notification notification) {
        // activeDownloads counts only the downloads that download hands to the downloader; the
        // DOWNLOADED, CANCELLED and ERROR handlers subtract, and they clamp at zero.
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Map file the current cache belongs to, empty until the first switchToFile. download stamps
     * it on each request so downloader results can be matched to the map that asked for them.
     */
    private String currentFileName = "";
    /**
     * A load to run once the save in flight ends; empty means none. All three saver outcomes start
     * it, and loadFile and a LOADED for that name clear it.
     */
    private String queuedFileName = "";
    /**
     * Built once by getNotificationBuilder and changed in place, so text set by one PROGRESS stays
     * until another call changes it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it outlives each service instance. Keys are map file names; only non-empty names
     * and non-null maps are stored, which a ConcurrentHashMap needs since it rejects null keys and
     * values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Downloads counted as running. When a decrement brings it to zero or below it is reset to
     * zero, the map is saved if changed and the foreground ends.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registers cache under filename, or removes the entry when cache is null; a null or empty
     * name changes nothing. The shared registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Records filename as not found under the key "notfound_" plus the name, for example
     * "notfound_a.bin" for "a.bin", in the private preferences that mergeAndDelete reads. apply
     * writes in the background, but the in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver as a foreground service, so
     * getCache(filename) yields it from then on. A null or empty name or a null map does nothing.
     * Starting a save of another name while one runs replaces saveFileName, so the earlier save's
     * results are then ignored by the saver receiver.
     */
    private void startSaver(String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null) {
            if (!filename.equals(saveFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev127586.app859697.extra.FILENAME", filename);
                // Set before the service starts, so the SAVED for this save matches and stamps
                // this start time.
                saveFileName = filename;
                saveStartTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Makes the map for filename current. With merge set, the entries of the map being replaced
     * are merged into the incoming one so nothing gathered meanwhile is lost; without it the
     * incoming map is taken as it is.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap registered = getCache(filename);
        // No map registered under this name yet: a new map, holding the current entries when merge
        // is set, replaces the current one at once and is registered before loadFile, so the
        // LOADED handler finds it through getCache.
        if (registered == null) {
            // New cache: register it and start loading it.
            AudioCacheMap previous = cache;
            // The new map gets cacheListener as its delete listener; statusListener has to be set
            // separately.
            cache = new AudioCacheMap(defaultCapacity(), cacheListener);
            cache.statusListener = statusListener;
            if (merge && previous != null) {
                cache.merge(previous);
            }
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            // A map found in the registry gets both listeners here, so its changes stamp
            // lastChangeTime and are broadcast like the current map's.
            registered.deleteListener = cacheListener;
            registered.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself.
            if (merge && cache != null && registered != cache) {
                registered.merge(cache);
            }
            cache = registered;
        }
        // On the new-map path currentFileName changes while the load has only just started, so
        // later results for this name are treated as current.
        currentFileName = filename;
    }

    /**
     * Saves the current map under currentFileName only when something changed since the last
     * matching SAVED; with currentFileName empty, startSaver ignores the call.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Tells listeners that fromUri already has a file at toPath, so download queued nothing for
     * it.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles AudioCacheSaver outcomes. Each counts only when its FILENAME equals saveFileName; it
     * then clears saveFileName and starts any queued load, so a load waiting on a save starts
     * whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app859697.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
                // Results for a save that is no longer the one in flight are ignored. Only a
                // matching SAVED moves lastSaveTime, so a cancelled or failed save leaves the
                // cache counted as changed. It moves to the save's start, so a change made while
                // the save ran still counts as changed.
                if (path != null && path.equals(saveFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FILENAME", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing the name lets a later save of the same file start again.
                    saveFileName = "";
                    // Start queued load
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile clears queuedFileName itself when the names match; clearing it
                        // here too covers the case where loadFile returns early because that name
                        // is already loading.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev127586.app859697.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
                if (path != null && path.equals(saveFileName)) {
                    // The cancel is forwarded with the file name; lastSaveTime stays, so the map
                    // still counts as changed.
                    broadcastCancelled(path);
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev127586.app859697.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
                if (path != null && path.equals(saveFileName)) {
                    // Errors are forwarded without a file name; lastSaveTime stays put as for a
                    // cancel.
                    broadcastError();
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map updates, outgoing broadcasts, notification progress
     * and changes to the running-download count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.AUDIO_CACHE_FILENAME");
            // A result belongs to the current map when the file name stamped by download equals
            // currentFileName. Results stamped for other map files are still applied when the
            // current map holds the URI.
            boolean wanted = cacheFileName != null && cacheFileName.equals(currentFileName);
            // DOWNLOADING marks the item and records it as pending but leaves activeDownloads
            // unchanged; since pendingDownloads is a set, a repeated DOWNLOADING adds nothing.
            if ("com.mivorio.dev127586.app859697.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (wanted || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        // Broadcast that the download has started.
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // This if starts a second chain, but the actions are distinct, so at most one branch
            // of either chain runs.
            if ("com.mivorio.dev127586.app859697.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FROM_URI");
                // An empty URI returns before the updater step as well.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (wanted || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay runs only when the broadcast carries AUTOPLAY true and a
                    // PendingIntent; a PendingIntent already cancelled is skipped.
                    if (intent.getBooleanExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", false))
                    {
                        // Start autoplay
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Decided before the URI leaves pendingDownloads, since the removal would make
                    // isPending false and the download would then never be uncounted.
                    boolean counted = wanted || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // pendingDownloads is kept null when empty, which isPending treats as
                            // holding nothing.
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Example: two downloads queued give activeDownloads 2; the first DOWNLOADED
                    // makes it 1 and nothing else happens; the second makes it 0, which saves the
                    // map if changed and removes the notification.
                    if (counted) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No downloads running. Save cache if there have been changes.
                            saveCurrentIfChanged();
                            // Hide the foreground notification.
                            stopForeground(true);
                        }
                    }
                }
                // A result stamped for another map file goes to AudioCacheUpdater with that file
                // name, so it is recorded in the map it was requested for. This also runs when the
                // current map held the URI and was updated above. A null or empty name, URI or
                // path starts nothing.
                if (!wanted) {
                    // Start the updater service to download it to current audio cache.
                    String toPath = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.TO_PATH");
                    startAudioCacheUpdater(AudioCacheService.this, intent, cacheFileName, fromUri, toPath);
                }
            } else if ("com.mivorio.dev127586.app859697.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (wanted || cache.contains(fromUri)) {
                        long current = intent.getLongExtra("com.mivorio.dev127586.app859697.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev127586.app859697.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.TO_PATH");
                        // The notification shows only the last path segment: "/music/a.mp3" gives
                        // "a.mp3". A backslash is tried only when there is no slash, and a path
                        // with neither is shown whole.
                        if (path == null) {
                            path = "";
                        } else {
                            int seppos;
                            seppos = path.lastIndexOf('/');
                            if (seppos < 0) {
                                seppos = path.lastIndexOf('\\');
                            }
                            if (seppos >= 0) {
                                path = path.substring(seppos + 1);
                            }
                        }
                        // Missing byte extras default to 0. Reusing the shared builder keeps the
                        // title and changes only text and bar, and notify with the foreground id
                        // updates the foreground notification in place.
                        Notification n = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.mivorio.dev127586.app859697.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (wanted || cache.contains(fromUri)) {
                        // The status is set for any matching result, but the count only drops when
                        // this service counted the download: the request was for the current map
                        // or the URI is pending.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (wanted || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // No downloads running. Save cache if there have been changes.
                                saveCurrentIfChanged();
                                // Hide the foreground notification.
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app859697.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (wanted || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is forwarded with the URI as FILE; without
                        // one a generic error with an empty FILE goes out.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (wanted || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // No downloads running. Save cache if there have been changes.
                                saveCurrentIfChanged();
                                // Hide the foreground notification.
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater with the SET_DOWNLOADED action only when file name, URI and path
     * are all non-empty. Every extra of the downloader's broadcast is copied first, so AUTOPLAY
     * and AUTOPLAY_INTENT travel along, and the three extras put afterwards override any copied
     * values under the same keys.
     */
    private static void startAudioCacheUpdater(AudioCacheService service, Intent intent, String cacheFileName, String fromUri, String toPath) {
        if (cacheFileName != null && !cacheFileName.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent(
                    "com.mivorio.dev127586.app859697.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    service.getApplicationContext(),
                    AudioCacheUpdater.class
            );
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.mivorio.dev127586.app859697.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.mivorio.dev127586.app859697.extra.KEY", fromUri);
            updaterIntent.putExtra("com.mivorio.dev127586.app859697.extra.PATH", toPath);
            android.support.v4.content.ContextCompat.startForegroundService(service, updaterIntent);
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes, keyed by KEY, the URI. These never change item status in
     * the current map; they only fire autoplay, broadcast DOWNLOADED and uncount the download when
     * this service had it pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app859697.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", false)) {
                        // Start autoplay
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Pending means the download was added by download or a DOWNLOADING broadcast,
                    // so only then does finishing it lower activeDownloads; DOWNLOADED is
                    // broadcast in both cases.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No downloads running. Save cache if there have been changes.
                            saveCurrentIfChanged();
                            // Hide the foreground notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev127586.app859697.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No downloads running. Save cache if there have been changes.
                            saveCurrentIfChanged();
                            // Hide the foreground notification.
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app859697.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No downloads running. Save cache if there have been changes.
                            saveCurrentIfChanged();
                            // Hide the foreground notification.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delete listener set on every map this class makes or adopts. A failed delete is reported as
     * an error carrying the item and a message formatted with the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onItemDeleted(final String item, final String path, boolean success) {
            if (success) {
                broadcastDeleted(item, path);
            } else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so cacheListener is already set here;
     * statusListener is declared below and is attached in onCreate instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), cacheListener);
    /**
     * Each status change stamps lastChangeTime, so hasChangedSinceSave stays true until a save
     * started after it succeeds, and then rebroadcasts the change.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String item, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(item, state);
        }
    };

    /**
     * Handles AudioCacheLoader outcomes for two kinds of load: a normal load started by loadFile,
     * and a merge load started by mergeAndDelete and flagged MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
                if (path != null && path.length() > 0) {
                    // Merge path: the loaded map takes the current entries and becomes the current
                    // map under currentFileName, and its source file is deleted, flagged not found
                    // and unregistered, so mergeAndDelete does not load it again. loadFileName is
                    // untouched, as mergeAndDelete never set it.
                    if (intent.getBooleanExtra("com.mivorio.dev127586.app859697.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (!path.equals(currentFileName)) {
                            // Nothing merges unless a map is registered under path; otherwise
                            // merged stays false and no LOADED goes out.
                            AudioCacheMap loaded = getCache(path);
                            if (loaded != null) {
                                loaded.deleteListener = cacheListener;
                                loaded.statusListener = statusListener;
                                if (loaded != cache && cache != null) {
                                    loaded.merge(cache);
                                }
                                cache = loaded;
                                // currentFileName may be empty here; registerCache ignores an
                                // empty name.
                                registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File file = getFileStreamPath(path);
                                final String fileName = file.getAbsolutePath();
                                if (file.exists()) {
                                    // CacheDeleteCallback ignores the outcome, so nothing is
                                    // broadcast for this delete.
                                    new FileDeleteTask(new CacheDeleteCallback(AudioCacheService.this, fileName))
                                            .execute(fileName);
                                }
                                markNotFound(AudioCacheService.this, path);
                                if (path.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(path);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                        }
                    } else {
                        // A load that finishes after the user switched to another file is ignored
                        // here, and only its loadFileName guard is cleared.
                        if (path.equals(currentFileName)) {
                            // When another map is registered under path, setCurrentFile merges the
                            // entries gathered while loading into it and makes it current;
                            // currentFileName already equals path, so only the map changes.
                            // Example: switching to "b" made an empty map and started a load, and
                            // an item queued meanwhile is kept in the loaded map.
                            setCurrentFile(path, true);
                            // Clear the queued load
                            if (path.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                            // Cleared only after setCurrentFile, so if that call takes its new-map
                            // path, the loadFile it makes is refused by the guard instead of
                            // starting the same load again.
                            loadFileName = "";
                        } else if (path.equals(loadFileName)) {
                            loadFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
                // Only the normal load in flight is reported; a cancelled merge load is ignored.
                if (path != null && path.equals(loadFileName)) {
                    broadcastCancelled(path);
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
                // For a merge the missing file is flagged in preferences, with no broadcast, so
                // mergeAndDelete stops requesting it; markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.mivorio.dev127586.app859697.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, path);
                } else if (path != null && path.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
                // Errors in merge loads are dropped; a normal load's error is reported only when
                // it is the one in flight.
                if (!intent.getBooleanExtra("com.mivorio.dev127586.app859697.extra.MERGE_AND_DELETE", false)) {
                    if (path != null && path.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service, through which clients call the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheApi>(this);
    }

    /**
     * Sets up what the other methods rely on: the broadcast manager, the notification manager and
     * channel, the first map's status listener and the four receivers. Each receiver is registered
     * only if not already held.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The static network check and the map's file paths need the context.
        NetworkState.setContext(this);
        // getExternalFilesDir may return null when shared storage is unavailable; the value is
        // passed on as it is.
        AudioCacheMap.setDirectory(getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC));

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        String channelId = "audio_cache";
        // Notification channels exist from Android O; the id must match the one
        // getNotificationBuilder uses. Low importance and no lights, vibration or badge keep
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map, so this replaces it only when it is null or
        // the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), cacheListener);
        }
        // From here on each status change of the first map stamps lastChangeTime and is broadcast.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev127586.app859697.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev127586.app859697.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev127586.app859697.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app859697.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev127586.app859697.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app859697.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // saveFileName and loadFileName start out null and are set empty here alongside
                // their receivers.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app859697.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev127586.app859697.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev127586.app859697.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results arriving later, including those of the save
     * started below, are not handled by this instance. Clearing saveFileName beforehand keeps the
     * final save from being refused by the same-name check in startSaver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is cleared, since it saves that map.
        saveCurrentIfChanged();
        if (cache != null) {
            // Both listeners are cleared, as the map may stay reachable through the static
            // registry after this service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, every API method that checks cache returns its empty default.
        cache = null;
        super.onDestroy();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches started commands by action; START_NOT_STICKY means Android does not restart the
     * service for these after killing it. An unknown action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev127586.app859697.AudioCache.action.START")) {
            ;// Nothing needed: audio cache already initialized in onCreate
        }else if (action.equals("com.mivorio.dev127586.app859697.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE falls back to currentFileName when no name is given; if both are empty
            // startSaver ignores the request. ONLY_IF_CHANGED skips the save when nothing changed
            // since the last successful one.
            String filename = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            if (!intent.getBooleanExtra("com.mivorio.dev127586.app859697.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }else if (action.equals("com.mivorio.dev127586.app859697.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE only loads; it does not change currentFileName, so a LOADED for a name
            // other than the current one merely clears the load guard.
            String filename = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadFile(filename);
        }else if (action.equals("com.mivorio.dev127586.app859697.AudioCache.action.SET_ITEM")) {
            ;// Nothing
        }else if (action.equals("com.mivorio.dev127586.app859697.AudioCache.action.DOWNLOAD")) {
            // The result of download is dropped; callers learn the outcome from the broadcasts.
            String fromUri = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev127586.app859697.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        }else if (action.equals("com.mivorio.dev127586.app859697.AudioCache.action.DELETE")) {
            // A false result from deleteFromCache is not reported.
            String fromUri = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FROM_URI");
            deleteFromCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves unconditionally; callers that care about changes check hasChangedSinceSave first.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading; a null or empty
     * name does nothing. Example: loadFile("a") twice before a result starts one load, and the
     * second call returns at the guard.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev127586.app859697.extra.FILENAME", filename);
                loadFileName = filename;
                startService(intent);
                // A queued load for this name is now running, so the queue is cleared.
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * These setters forward to the current map and are skipped after onDestroy has cleared it.
     */
    public final void setItemProgress(String item, int progress) {
        if (cache != null) {
            cache.setProgress(item, progress);
        }
    }

    public final void setItemProgressStatus(String item, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndStatus(item, progress, state);
        }
    }

    public final void setItemStatus(String item, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(item, state);
        }
    }

    public final void setItemFlag(String item, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(item, downloaded);
        }
    }

    /**
     * Creates the shared builder on first use with the same channel id as onCreate.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * URIs added by download or by a DOWNLOADING broadcast; the end of a pending URI lowers
     * activeDownloads. null stands for empty, and every removal site restores null when the set
     * empties.
     */
    private Set<String> pendingDownloads;

    private void addPending(String item) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(item);
    }

    /**
     * False for a null item and when no download is pending.
     */
    final boolean isPending(String item) {
        return pendingDownloads != null && item != null && pendingDownloads.contains(item);
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the item was pending, already on disk or queued now, and false with no
     * map, an empty URI or no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A pending URI returns before the notification is touched, so neither the count nor the
        // foreground changes.
        if (isPending(fromUri)) {
            // Already queued. Return success.
            return true;
        }
        // The foreground notification comes first, with its text cleared; each path below that
        // queues nothing removes it again unless other downloads still run.
        showForeground(getNotificationBuilder().setContentText("").build());
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // With overwrite set, or when the map says not downloaded, the file check is
                // skipped and the item downloads again; a file that has vanished is downloaded
                // again too.
                if (!overwrite && cache.isDownloaded(fromUri)) {
                    String path = cache.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        // Already downloaded and present
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyCached(fromUri, path);
                        // Nothing was queued: the foreground ends unless other downloads run.
                        if (activeDownloads <= 0) {
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                if (NetworkState.isAvailable()) {
                    // Queue item. Update item status for UI.
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // The directory is created and the new file name stored in the map before
                    // TO_PATH is read, so the downloader gets the path for this name.
                    final File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    final String fileName = cache.createFileName(fromUri);
                    cache.setFileName(fromUri, fileName);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY", autoplay);
                    // The current map's file name is stamped on the request; if the current file
                    // changes before it finishes, the DOWNLOADED result is not wanted and goes to
                    // the updater for this name.
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.mivorio.dev127586.app859697.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument acts only
                    // on the already-cached check above.
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev127586.app859697.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    // Counted only after the request is sent; example: with none running,
                    // activeDownloads goes from 0 to 1.
                    addPending(fromUri);
                    activeDownloads++;
                    return true;
                }
            }
        }
        // Nothing was queued: the foreground ends unless other downloads run.
        if (activeDownloads <= 0) {
            stopForeground(true);
        }
        return false;
    }

    /**
     * Sends a cancel to FileDownloader only for items QUEUED or DOWNLOADING; other states, a null
     * map or an empty item do nothing. activeDownloads is lowered by the receivers, not here.
     */
    public final void cancelDownload(String item) {
        if (cache != null) {
            if (item != null && item.length() > 0) {
                CacheItem.CacheState state = cache.getStatus(item);
                if (state == CacheItem.CacheState.QUEUED
                        || state == CacheItem.CacheState.DOWNLOADING) {
                    // Already downloading or queued. Cancel.
                    Intent cancelIntent = new Intent(
                            "com.mivorio.dev127586.app859697.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", item);
                    cancelIntent.putExtra("com.mivorio.dev127586.app859697.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev127586.app859697.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns false with no map, an empty item, no network or an item not marked downloaded.
     * Otherwise it returns true at once: a present file is deleted in the background, and a
     * missing file just resets the item to not downloaded and READY.
     */
    public final boolean deleteFromCache(String item) {
        if (cache != null) {
            if (item != null && item.length() > 0) {
                if (NetworkState.isAvailable()) {
                    if (cache.isDownloaded(item)) {
                        final String fileName = cache.getFilePath(item);
                        if (fileName != null && fileName.length() > 0) {
                            final File file = new File(fileName);
                            if (file.exists()) {
                                // Item is on local storage. Queue delete. The map is held here, as
                                // onDestroy may clear the field before the task ends.
                                final AudioCacheMap map = cache;
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // The item is reset only after a successful delete, and a
                                        // failure is reported with the path.
                                        if (success) {
                                            map.setDownloaded(item, false);
                                            map.setStatus(item, CacheItem.CacheState.READY);
                                            broadcastDeleted(item, fileName);
                                        } else {
                                            broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, fileName));
                                        }
                                    }
                                }
                                ).execute(fileName);
                            } else {
                                // Item not on local storage
                                cache.setDownloaded(item, false);
                                cache.setStatus(item, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes filename the current map file. Example: from "a" to "b", the map is registered and
     * saved as "a", then "b" becomes current without merging. When no file was current yet, the
     * entries gathered so far are merged into the new file's map and nothing is saved. With no map
     * after onDestroy, the save is skipped and the registered or a fresh map becomes current.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    // Nothing to do!
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Query methods return the current map's answer, or an empty default once onDestroy has
     * cleared it.
     */
    public final CacheItem getItem(String item) {
        if (cache != null) {
            return cache.getItem(item);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String item) {
        if (cache != null) {
            return cache.contains(item);
        }
        return false;
    }

    public final boolean isItemDownloaded(String item) {
        if (cache != null) {
            return cache.isDownloaded(item);
        }
        return false;
    }

    public final String getFilePath(String item) {
        if (cache != null) {
            return cache.getFilePath(item);
        }
        return "";
    }

    public final String getItemName(String item) {
        if (cache != null) {
            return cache.getFileName(item);
        }
        return "";
    }

    /**
     * Asks AudioCacheLoader to load filename for merging into the current map, unless the name is
     * the current file or is flagged not found. loadFileName is not set, so the loadFile guard
     * does not apply and the loader receiver handles the result through its MERGE_AND_DELETE
     * branches.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                // The flag is written by markNotFound when a merge load finds no file or after a
                // merged file is deleted.
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    fileNotFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!fileNotFound) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev127586.app859697.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Each broadcast goes through LocalBroadcastManager, so it reaches only receivers in this
     * process, and carries CATEGORY_DEFAULT.
     */
    final void broadcastDownloaded(String item, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", item);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String item, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", item);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String item, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FROM_URI", item);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A generic error: FILE is empty and no message is attached, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String item, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FILE", item);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS carries the enum constant's name; the listener, when set, is called after the
     * broadcast.
     */
    final void broadcastStatusChanged(String item, CacheItem.CacheState state) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev127586.app859697.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FILE", item);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        if (listener != null) {
            listener.onStatusChanged(item, state);
        }
    }

    private AudioCacheApi.StatusListener listener;

    /**
     * Strictly greater: a change at 1000 and a save started at 1200 give lastSaveTime 1200 after
     * SAVED, so false; a further change at 1300 during that save makes it true again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
}
