/*
 * Rebuilds one cache map from its saved file on the IntentService worker thread. It registers the
 * map with AudioCacheService and reports the outcome by local broadcast. The answer carries the
 * file name and passes back the request's merge-and-delete flag, so the receiver can finish what
 * it asked for. AudioCacheUpdater reuses load when the map is not already in memory.
 */
package com.valtevan.lullabies;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map of an app-private cache file and puts it into AudioCacheService under the file's
 * name. Answers LOADED, FILE_NOT_FOUND or ERROR, echoing EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String answer;
        try {
            // The map is registered before the broadcast goes out, so a receiver of LOADED always
            // finds it through the service.
            AudioCacheService.putCache(filename, load(this, filename));
            answer = AudioCacheService.LOADER_BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            answer = AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            answer = AudioCacheService.LOADER_BROADCAST_ERROR;
        }
        Intent result = new Intent(answer);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Throws FileNotFoundException when the file isn't there. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }
}
