/*
 * A mutable record for one cache entry. The copy constructor takes every field from another item,
 * so the copy can change without touching the original. empty() gives an item with an empty url
 * and path, READY status, not downloaded and zero progress.
 */
package com.valtevan.lullabies;

/**
 * One entry of an AudioCacheMap: the url it is keyed by, the path of its file, whether the file is
 * downloaded, its status and its download progress in percent.
 */
public final class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String url;
    String path = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    int progress;

    CacheItem(String url) {
        this.url = url;
    }

    CacheItem(CacheItem other) {
        this(other.url);
        path = other.path;
        downloaded = other.downloaded;
        status = other.status;
        progress = other.progress;
    }

    /** The item of a key the cache doesn't hold. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
