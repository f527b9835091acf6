/*
 * Writes one in-memory cache map to disk on the IntentService worker thread and reports the
 * outcome by a local broadcast that carries the file name. The map is found through
 * AudioCacheService by file name, so it must have been put there first. A name with no map is
 * answered with ERROR and the file is left untouched. save and startForeground are shared with
 * AudioCacheUpdater.
 */
package com.valtevan.lullabies;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds under a file name to the app-private file of that
 * name. Started as a foreground service; answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification is posted before any work, since a service started for the foreground
        // must post one promptly.
        startForeground(this);
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so both a missing map and a failed write end up with it.
        String answer = AudioCacheService.SAVER_BROADCAST_ERROR;
        if (map != null) {
            try {
                save(this, filename, map);
                answer = AudioCacheService.SAVER_BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(answer);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents. Closing the stream flushes the buffer, and a
        // failure there surfaces as the same IOException.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    /** The foreground notification that a service started with startForegroundService owes. */
    static void startForeground(android.app.Service service) {
        // Saver and updater use the same notification id, so either one replaces the other's
        // notification rather than adding a second.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_DOWNLOADS)
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }
}
