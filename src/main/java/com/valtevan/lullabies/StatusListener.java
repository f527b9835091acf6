/*
 * Callback taking the item's key and its new CacheStatus, one call per status set.
 */
package com.valtevan.lullabies;

import com.valtevan.lullabies.CacheItem.CacheStatus;

/**
 * Told of each status an AudioCacheMap sets on one of its items.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
}
