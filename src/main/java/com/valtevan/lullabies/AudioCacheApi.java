/*
 * Lists the calls a client bound to AudioCacheService makes on it: choosing the cache file,
 * reading and setting records by url key, and starting, cancelling or deleting downloads.
 */
package com.valtevan.lullabies;

import android.app.PendingIntent;

import com.valtevan.lullabies.CacheItem.CacheStatus;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
    /**
     * AudioplayerActivity calls this first after binding, with its cache file name, before it
     * reads any record.
     */
    void switchToFile(String filename);

    void startMergeAndDelete(String filename);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isFileCached(String key);

    String getFilePath(String key);

    String getItemUrl(String key);

    void setItemStatus(String key, CacheStatus status);

    void setItemProgress(String key, int progressPercent);

    void setItemState(String key, int progressPercent, CacheStatus status);

    void setItemFlag(String key, boolean flag);

    boolean requestDownload(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pi);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    String getCacheDirectory();
}
