/*
 * Runs on the IntentService worker thread with a foreground notification. It finds the named map
 * in memory, on disk or as a new map, records the finished download in it and writes it back
 * through AudioCacheSaver.save.
 */
package com.valtevan.lullabies;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valtevan.lullabies.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: marks the
 * key downloaded at the path in that file's map and saves the file. Started as a foreground
 * service; answers SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String answer = AudioCacheService.UPDATER_BROADCAST_SAVED;
        try {
            // A map the service already holds is used first, so the update lands in the copy the
            // rest of the code sees; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means nothing was saved under that name, so a new empty map
                    // of the default size takes its place.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Registering the map means later lookups of this file name share it instead of
                // reading the file again.
                AudioCacheService.putCache(filename, map);
            }
            // Setting the path first creates the record if needed; setStatus comes last, so a
            // status listener is told only once the path and flag are in place.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            answer = AudioCacheService.UPDATER_BROADCAST_ERROR;
        }
        Intent result = new Intent(answer);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied into the answer, so the receiver gets back the file name,
        // key and path it sent.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
