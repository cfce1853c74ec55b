/*
 * Keeps cache entries in an access-ordered LinkedHashMap, so every get moves an item to the most
 * recent end and each insertion past capacity queues the eldest item in dropped. Mutators change
 * fields under the lock and then call dropOverflow outside it to delete the queued files; status
 * changes reach statusListener the same way. EMPTY has capacity 0, so every insertion into it is
 * dropped at once. The static directory, shared by every map, turns stored file names into paths.
 */
package com.mivorio.dev127586.app859697;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: one CacheItem per track URI, at most capacity of them. Past capacity the
 * least recently used item is dropped, and its file, if there is one, is deleted and reported to
 * the DeleteListener. All access is synchronized, since downloads, sync tasks and the saver use
 * one map from several threads; listeners are called outside the lock. write and read are the one
 * index file format that the loader, saver and updater share.
 */
public class AudioCacheMap {

    /**
     * Told when the file of an item dropped past capacity was deleted, or could not be.
     */
    public interface DeleteListener {
        void onItemDeleted(String item, String path, boolean success);
    }

    /** A shared map that stands for no cache; nothing is ever stored in it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Where the cached files live, set by AudioCacheService in onCreate. */
    private static volatile File directory;

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Items evicted by removeEldestEntry wait here, under the lock, until dropOverflow deletes
     * their files.
     */
    private final List<CacheItem> dropped = new ArrayList<>();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Worked case: capacity 2 holding a then b; putting c makes size 3, so a, the
                // least recently accessed, is queued and removed.
                if (size() > capacity) {
                    dropped.add(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    static void setDirectory(File dir) {
        directory = dir;
    }

    /**
     * The cache directory's path; "" while none is set.
     */
    public String getDirectory() {
        File dir = directory;
        return dir != null ? dir.getPath() : "";
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so unlike the getters below it leaves the LRU
        // order unchanged.
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        // get counts as an access and moves the item to the most recently used end.
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The item's file in the cache directory; "" when the item has no file name.
     */
    public String getFilePath(String key) {
        String name = getFileName(key);
        // Example: name abc.mp3 with directory /d gives /d/abc.mp3.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The same name for the same URI, safe on any file system: a name-based UUID of the URI with
     * the URI's extension.
     */
    public String createFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // nameUUIDFromBytes yields a type 3, MD5-based UUID, so one URI always maps to one name; a
        // URI ending in .mp3 gets the UUID plus .mp3.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(UTF8)).toString();
        // The extension may come back null or empty; either way the bare UUID is used.
        return extension != null && extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * A copy of the item, or an empty item when the key is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so the caller can read it without the lock and cannot change the stored item.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public void setFileName(String key, String name) {
        synchronized (this) {
            entry(key).fileName = name;
        }
        // entry may have inserted a new item and evicted another, so dropOverflow runs once the
        // lock is released.
        dropOverflow();
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            entry(key).cached = downloaded;
        }
        dropOverflow();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        dropOverflow();
    }

    /**
     * The status listener hears of the state only when it differs from the item's state before.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Compared before the write, so setting the same state again stays silent.
            changed = item.state != state;
            item.state = state;
        }
        dropOverflow();
        // Read once into a local and called outside the lock, so a slow listener does not hold up
        // other threads using the map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * Copies every item of other into this map; where both hold a key, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and stored under this one, never holding both locks
        // at once.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(copy(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // put replaces an existing item and makes it most recently used, following other's
                // iteration order.
                items.put(item.key, item);
            }
        }
        dropOverflow();
    }

    /**
     * Writes the index: a version, the count, then each item from the least recently used on.
     */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FORMAT_VERSION);
        data.writeInt(items.size());
        // values() of the access-ordered map runs from least to most recently used, and iterating
        // it does not reorder it.
        for (CacheItem item : items.values()) {
            data.writeUTF(item.key);
            data.writeUTF(item.fileName);
            data.writeBoolean(item.cached);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the items of an index written by write, in their order.
     */
    public void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache index format");
        }
        int count = data.readInt();
        // Items are parsed first and stored afterwards, so the lock is not held during stream I/O
        // and a parse failure adds nothing.
        List<CacheItem> read = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            item.key = data.readUTF();
            item.fileName = data.readUTF();
            item.cached = data.readBoolean();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
            read.add(item);
        }
        synchronized (this) {
            for (CacheItem item : read) {
                // Put in file order, so the first-written, least recently used item ends up eldest
                // again; with capacity 2 and three items read, the first is dropped and its file
                // deleted.
                items.put(item.key, item);
            }
        }
        dropOverflow();
    }

    /** The item under key, made when missing; called with the lock held. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    /**
     * Deletes the files of the items dropped past capacity and reports each.
     */
    private void dropOverflow() {
        List<CacheItem> gone;
        synchronized (this) {
            if (dropped.isEmpty()) {
                return;
            }
            // The queue is copied and cleared under the lock, so each dropped item is handled by
            // exactly one call.
            gone = new ArrayList<>(dropped);
            dropped.clear();
        }
        for (CacheItem item : gone) {
            // Items without a file name, or whose file is already gone, are dropped without a
            // deletion or a listener call.
            if (item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onItemDeleted(item.key, file.getPath(), success);
                    }
                }
            }
        }
    }

    /**
     * Field-by-field copy used by getItem and merge, so stored items are never shared with callers
     * or other maps.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.key = item.key;
        copy.fileName = item.fileName;
        copy.cached = item.cached;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
