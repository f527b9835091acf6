/*
 * Keeps the per-url cache records in insertion order and evicts the eldest once the count passes
 * the size given at construction, deleting that record's file. Every read hands out a copy. Every
 * setter goes through item, which creates a missing record, so setting an unknown key adds it.
 * write and read mirror each other and are used by AudioCacheSaver and AudioCacheLoader to persist
 * a map. Methods lock on the map itself; the status listener runs after the lock is released,
 * while the delete listener runs with it held.
 */
package com.valtevan.lullabies;

import com.valtevan.lullabies.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by url key, eldest first. It holds at most its size: the eldest item pushed out
 * has its file deleted, which goes to deleteListener. Status changes go to statusListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0, every put evicts the item it has just added, so this map never holds anything
     * and its setters change only a throwaway record.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** Where the downloaded files go; AudioCacheService sets it when it is created. */
    static String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int size;
    /**
     * Insertion order is kept, and putting an existing key again does not move it, so the first
     * key is always the eldest, which put evicts.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the key's item, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Returning a copy keeps callers from changing the record outside the lock; a missing or
        // null key gives CacheItem.empty() rather than null, so the getters below never
        // dereference null.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getUrl(String key) {
        return getItem(key).url;
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is read once into a local and called after the lock is released.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progressPercent) {
        item(key).progress = progressPercent;
    }

    /**
     * Progress is set before the status, so a status listener that reads the item sees the new
     * progress.
     */
    public void setState(String key, int progressPercent, CacheStatus status) {
        setProgress(key, progressPercent);
        setStatus(key, status);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    public String getDirectory() {
        return directory;
    }

    /** A path in the directory that no file has yet. */
    public String createTempPath(String key) {
        File file;
        // Random UUID names are tried until one names no existing file in the directory.
        do {
            file = new File(directory, UUID.randomUUID() + ".tmp");
        } while (file.exists());
        return file.getPath();
    }

    /** Takes the other map's items; they are the newer. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and inserted under this map's lock, so the
        // two locks are never held together.
        List<CacheItem> newer = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                newer.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : newer) {
                // Removing first makes put append the item at the end, so merged items become the
                // newest. Example: this map has size 3 and holds A, B, C, and the other holds B
                // and D; B moves to give A, C, B, then D gives A, C, B, D and A is evicted.
                items.remove(item.url);
                put(item);
            }
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        // Field order must match read: the count, then for each item the url, path, downloaded
        // flag, status name and progress. writeUTF limits each string to 65535 bytes of modified
        // UTF-8.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap read(DataInputStream in, int size) throws IOException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        // A zero or negative count reads no items. The map has no delete listener, but put still
        // evicts when the file holds more items than size, and it deletes those items' files.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name that is no CacheStatus constant;
            // the loader and updater report that as an error.
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.put(item);
        }
        return map;
    }

    /**
     * Callers hold the lock. It returns the live record, creating and adding one for an unknown
     * key, and that addition may evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    /** Adds the item; the eldest item pushed out past the size has its file deleted. */
    private void put(CacheItem item) {
        items.put(item.url, item);
        if (items.size() > size) {
            // The iterator's first key is the eldest. With size 3 and items A, B, C, putting D
            // removes A and leaves B, C, D.
            CacheItem eldest = items.remove(items.keySet().iterator().next());
            // An empty path means no file was recorded, so nothing is deleted and the listener is
            // not told.
            if (eldest.path.length() > 0) {
                File file = new File(eldest.path);
                // A file that is already gone counts as deleted; otherwise success is the result
                // of delete.
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.url, eldest.path, success);
                }
            }
        }
    }
}
