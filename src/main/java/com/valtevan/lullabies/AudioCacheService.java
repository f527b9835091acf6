/*
 * Runs an Android service that keeps an in-memory map of downloaded audio items for one named
 * cache file, and coordinates helper services through local broadcasts: a downloader, a saver, a
 * loader and an updater. Requests arrive as onStartCommand actions or as AudioCacheApi calls. Each
 * request starts a helper with an explicit intent. The matching receiver registered in onCreate
 * then applies the helper's result to the map and rebroadcasts it to listeners. Status changes in
 * the map stamp lastChangeTime, and the automatic saves (when the last transfer ends, and in
 * onDestroy) run only when that stamp is newer than the last confirmed save. Maps for known cache
 * files live in a static table, so switching files reuses a map already in memory and otherwise
 * starts a load, while activeTransfers keeps the service in the foreground during downloads.
 */
package com.valtevan.lullabies;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valtevan.lullabies.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service implements AudioCacheApi itself, so bound clients calling those methods act on the
 * same map, counters and filenames as the intent actions and the receivers.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Each receiver field is null while it is not registered. onCreate registers a receiver only
     * when its field is null, and onDestroy unregisters and nulls it, so a repeated onCreate on
     * the same object cannot register twice.
     */
    private FileDownloaderReceiver          downloaderReceiver;
    private AudioCacheSaverReceiver         saverReceiver;
    private AudioCacheLoaderReceiver        loaderReceiver;
    private AudioCacheUpdaterReceiver       updaterReceiver;
    /**
     * Built lazily by getNotificationBuilder and then reused, so every progress update mutates the
     * same builder.
     */
    private NotificationCompat.Builder      notificationBuilder;
    /**
     * Set in onCreate; the channel setup and the progress branch of FileDownloaderReceiver both
     * need it.
     */
    private NotificationManager             notificationManager;

    /**
     * Name of the cache file the in-memory map belongs to. The empty string means no file has been
     * chosen yet, which makes switchToFile merge into the new file instead of saving first.
     * startDownload tags each download with this name so later broadcasts can be matched against
     * it.
     */
    private String        currentFilename = "";
    //Name of file being loaded
    private String        loadingFilename;
    /**
     * After each saver outcome (saved, cancelled or error), a non-empty value here is loaded and
     * then cleared. startLoading and a matching LOADED broadcast also clear it.
     */
    private String        pendingFilename = "";   //Name of file to load as soon as current saving finishes

    //Global cache of all cache maps
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Must stay declared before cache: Java runs instance initializers in textual order, so the
     * AudioCacheMap created below receives this listener rather than null. A successful deletion
     * is rebroadcast as DELETED, and a failed one as ERROR with a message formatted around the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map as its statusListener. Each status change stamps lastChangeTime,
     * which is what later makes hasUnsavedChanges true. It then rebroadcasts the status by enum
     * name with the item key, and forwards it to externalListener when one is set. It relies on
     * localBroadcast, which onCreate assigns before attaching this listener.
     */
    private StatusListener broadcastListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            //Mark the cache as changed
            lastChangeTime = System.currentTimeMillis();

            Intent resultIntent = new Intent();
            resultIntent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_CURRENT_STATUS, status.name());
            resultIntent.putExtra(EXTRA_FILE, key);

            //Broadcast the intent
            localBroadcast.sendBroadcast(resultIntent);

            //Notify external listener
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    //Current cache
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Wall-clock millis of the latest change to the current map; compared with lastSaveTime to
     * decide whether an automatic save is due.
     */
    private long lastChangeTime;
    /**
     * Set only when a save is confirmed, and to the time that save began rather than the
     * confirmation time. Changes made while the save was running therefore still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaving just before the saver starts; a matching SAVED broadcast copies it
     * into lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Exposes DEFAULT_CACHE_SIZE within the package.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because every receiver registration below goes through it, as does every
        // broadcast, including those from broadcastListener.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // This static setup must happen before any network check or cache path is computed. The
        // cache directory is the audio subfolder of the app's private files directory.
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, hence the version check. Low importance
        // with lights, vibration and badge off keeps progress updates quiet, and secret visibility
        // hides them on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_DOWNLOADS, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Recreates the map if a previous onDestroy nulled it or if it is the shared EMPTY_CACHE
        // placeholder, so the API methods act on a map owned by this instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // The listener is attached only here because it broadcasts through localBroadcast, which
        // is assigned above.
        cache.statusListener = broadcastListener;

        if (downloaderReceiver == null) {
            // An intent matches a filter only if the filter contains each of the intent's
            // categories, so CATEGORY_DEFAULT is added to let broadcasts carrying that category
            // through.
            IntentFilter fileFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            fileFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            fileFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            fileFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            fileFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, fileFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter fileFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            fileFilter.addAction(SAVER_BROADCAST_CANCELLED);
            fileFilter.addAction(SAVER_BROADCAST_ERROR);
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, fileFilter);
                // Registering the saver receiver also resets savingFilename to empty, so the
                // duplicate check in startSaving starts from idle.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            fileFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            fileFilter.addAction(LOADER_BROADCAST_CANCELLED);
            fileFilter.addAction(LOADER_BROADCAST_ERROR);
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, fileFilter);
                // Likewise resets loadingFilename, so the first startLoading is not mistaken for a
                // repeat.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Updater broadcasts report on downloads that finished for a cache file other than the
            // current one.
            IntentFilter fileFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            fileFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            fileFilter.addAction(UPDATER_BROADCAST_ERROR);
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, fileFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering mirrors onCreate; nulling each field lets a later onCreate on this object
        // register again.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Resetting savingFilename clears the duplicate guard in startSaving. Without it, the
        // final saveIfChanged below would be skipped while an earlier save of the same file is
        // still marked as running.
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Save the cache if we haven't yet
        saveIfChanged();

        //Release mem
        if (cache != null) {
            // saveIfChanged above still needs cache, so the map is detached and nulled only
            // afterwards. Detaching the listeners stops the map, which may stay reachable through
            // the static table, from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;    // Ensures onRebind() is called
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the branch, and unknown actions fall through to the return. START
        // needs no work here because onCreate runs before the first start command.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            //Handled by initialisation
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current file. If both are empty,
            // startSaving receives the empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without the ONLY_IF_CHANGED extra (default false), the save always runs. With it,
            // the save runs only when hasUnsavedChanges is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; startLoading ignores an empty name and a file that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            //Not implemented
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The extras map one to one onto the startDownload arguments. A missing overwrite or
            // autoplay extra defaults to false, and a missing PendingIntent to null.
            String url                       = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite                = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay                 = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayPi         = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(url, overwrite, autoplay, autoplayPi);
        } else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // An asynchronous delete reports to listeners through a DELETED or ERROR broadcast.
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service just
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Applies the saver's result only when its filename matches savingFilename, so replies for any
     * other save are ignored. Every matching outcome clears savingFilename and then runs any
     * deferred load, so that load starts only after the save it waited for has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    //Update save time for this cache
                    lastSaveTime = saveStartTime;

                    //Notify listeners
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_BROADCAST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcast.sendBroadcast(resultIntent);

                    // Cleared before the deferred load, so startSaving accepts a new save of this
                    // file from here on.
                    savingFilename = "";

                    //Deferred load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    //Notify listeners
                    broadcastCancelled(filename);

                    savingFilename = "";

                    //Deferred load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    //Notify listeners
                    broadcastError();

                    savingFilename = "";

                    //Deferred load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    } // AudioCacheSaverReceiver

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. A plain load
     * swaps the loaded map in for the current file. A merge load folds the current map into an old
     * file's map and retires the old file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge results are not matched against loadingFilename, because
                    // startMergeAndDelete starts the loader directly instead of going through
                    // startLoading.
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // mergeAndDelete returns false for an empty or current name, or when the
                        // old map is not in the static table; in that case nothing is broadcast.
                        boolean result = mergeAndDelete(filename);
                        if (result) {
                            //Mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();

                            //Notify listeners
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load for the file that is still current is swapped in.
                        // setCurrentCache with merge true folds the map in use into the table's
                        // entry for this file when the two differ.
                        if (filename.equals(currentFilename)) {
                            //Switch in the newly-loaded cache
                            setCurrentCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";

                            //Mark the new cache as changed
                            lastChangeTime = System.currentTimeMillis();

                            //Notify listeners
                            broadcastLoaded(filename);

                            // The load of the current file is complete, so the duplicate guard in
                            // startLoading is released.
                            loadingFilename = "";
                        }
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled load leaves the current map as it was; only listeners are told.
                if (filename != null && filename.equals(loadingFilename)) {
                    //Notify listeners
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge load, a missing file is recorded in shared preferences, so
                // startMergeAndDelete skips that name from then on.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        //Notify listeners
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge load are dropped without a broadcast. An error for the
                // tracked plain load sends the generic error broadcast with an empty file.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    //Notify listeners
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    } // AudioCacheLoaderReceiver

    /**
     * Applies FileDownloader outcomes to the current map and the foreground notification. A
     * broadcast concerns the current cache when its cache filename, which startDownload took from
     * currentFilename at the time, still equals currentFilename. Otherwise it is handled only if
     * the URL is also an item of the current map. A finished download for another file is recorded
     * in that file through the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download started while file A was current and finished after a switch to
            // B has currentCache false. The map is touched only if B also holds the URL, and the
            // updater still records the result in A.
            final boolean currentCache = filename != null && filename.equals(currentFilename);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cache.containsItem(url)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        //Update the url's status
                        cache.setStatus(url, CacheStatus.DOWNLOADING);
                        // Adds the URL even if startDownload already did. The set holds each URL
                        // once, so a repeated DOWNLOADING broadcast changes nothing.
                        addPendingUrl(url);

                        //Notify listeners
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_FROM_URI, url);
                        resultIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcast.sendBroadcast(resultIntent);
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cache.containsItem(url)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        //Update the url's status
                        cache.setFlag(url, true);
                        cache.setStatus(url, CacheStatus.DOWNLOADED);

                        //Check whether to autoplay when download has finished
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Autoplay extras travel with the download from startDownload. A
                        // PendingIntent that has been cancelled in the meantime is skipped, and
                        // processing continues.
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        //Notify listeners
                        final boolean endsTransfer = (currentCache || isPendingDownload(url));
                        // endsTransfer was read before this removal, because removing the url
                        // changes what isPendingDownload reports.
                        removePendingUrl(url);
                        // Listeners get DOWNLOADED before finishTransfer can start the automatic
                        // save and leave the foreground.
                        broadcastDownloaded(url, path);
                        if (endsTransfer)
                            finishTransfer();
                    }

                    //Start the updater for a cache that isn't the current one
                    if (!currentCache) {
                        // Runs whether or not the URL is in the current map, because the finished
                        // file belongs to another cache file. startUpdater ignores an empty
                        // filename, URL or path.
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, url, path, intent);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cache.containsItem(url)) {
                        // Missing byte counts default to zero. Both counts are narrowed to int for
                        // the notification, and only the part of the path after the last separator
                        // is shown.
                        final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                        final String filePath = fullPath != null ? getFileName(fullPath) : "";

                        //Show notification
                        Notification notif = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cache.containsItem(url)) {
                        // Besides this status change, only the pending set and the transfer count
                        // are updated for a cancellation.
                        cache.setStatus(url, CacheStatus.CANCELLED);

                        //Notify listeners
                        if (currentCache || isPendingDownload(url)) {
                            removePendingUrl(url);
                            finishTransfer();
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cache.containsItem(url)) {
                        //Update the cached file statuses
                        cache.setStatus(url, CacheStatus.ERROR);

                        //Notify listeners
                        final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty downloader message is forwarded together with the URL.
                        // Otherwise the generic error broadcast with an empty file is sent.
                        if (message != null && message.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_ERROR);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            resultIntent.putExtra(EXTRA_FILE, url);
                            localBroadcast.sendBroadcast(resultIntent);
                        } else {
                            broadcastError();
                        }

                        if (currentCache || isPendingDownload(url)) {
                            removePendingUrl(url);
                            finishTransfer();
                        }
                    }
                }
            }
        }
    } // FileDownloaderReceiver

    /**
     * Handles results from the updater, which records a finished download in a cache file other
     * than the current one. The updater's intent carries copies of the downloader broadcast's
     * extras, which is why autoplay is read here too.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a pending URL is also removed from
                    // the set and ends a transfer.
                    if (isPendingDownload(key)) {
                        //Notify listeners
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        finishTransfer();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Cancel and error send no broadcast; they only release the transfer that a
                    // pending URL was holding.
                    if (isPendingDownload(key)) {
                        //Notify listeners
                        removePendingUrl(key);
                        finishTransfer();
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        //Notify listeners
                        removePendingUrl(key);
                        finishTransfer();
                    }
                }
            }
        }
    } // AudioCacheUpdaterReceiver

    /**
     * Each call adds a transfer that finishTransfer must later balance. When the service is
     * already in the foreground, calling startForeground again with the same id only updates the
     * notification.
     */
    private void startForegroundNotification(Notification notif) {
        activeTransfers++;

        //Start a foreground notification
        startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * Nothing happens unless all three strings are non-empty.
     */
    private void startUpdater(String filename, String url, String path, Intent autoplayIntent) {
        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
            if (autoplayIntent != null) {
                // Copying the broadcast's extras first carries autoplay and its PendingIntent
                // along. The three puts below then overwrite any extras with the same names.
                intent.putExtras(autoplayIntent.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            intent.putExtra(EXTRA_KEY, url);
            intent.putExtra(EXTRA_PATH, path);

            // ContextCompat uses startForegroundService on API 26 and later, and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**** AudioCacheApi implementation ****/

    @Override
    public final void switchToFile(String filename) {
        // Expects a non-null name, and an empty one is ignored. With no map, the new file is
        // simply made current. With no current file yet, the map in use is merged into the new
        // file's map. Otherwise the current map is registered and saved under its old name, and
        // the switch happens without merging, so each file keeps its own items.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename))
                    return;     //Already in use

                //No current file yet, so merge the current cache into the new one
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }

                //Save the current cache before switching
                putCache(currentFilename, cache);
                // Registered under the old name before saving, so the map stays reachable in the
                // table after setCurrentCache replaces cache.
                saveCache(currentFilename);
            }

            setCurrentCache(filename, false);
        }
    }

    @Override
    public final void startMergeAndDelete(String filename) {
        // Skips names that markNotFound has recorded, and the current file, whose map is already
        // in use. The loader's reply is handled by the merge path of AudioCacheLoaderReceiver.
        if (filename.length() > 0 && !markedNotFound(this, filename) && !filename.equals(currentFilename)) {
            //Load and merge the old cache, then save the current
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

            startService(intent);
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // After onDestroy releases the map, the read accessors fall back to an empty item, false
        // or the empty string.
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final boolean hasItem(String key) {
        return (cache != null ? cache.containsItem(key) : false);
    }

    @Override
    public final boolean isFileCached(String key) {
        return (cache != null ? cache.isCached(key) : false);
    }

    @Override
    public final String getFilePath(String key) {
        return (cache != null ? cache.getPath(key) : "");
    }

    @Override
    public final String getItemUrl(String key) {
        return (cache != null ? cache.getUrl(key) : "");
    }

    @Override
    public final void setItemStatus(String key, CacheStatus status) {
        // Setters do nothing once the map has been released.
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final void setItemProgress(String key, int progressPercent) {
        if (cache != null)
            cache.setProgress(key, progressPercent);
    }

    @Override
    public final void setItemState(String key, int progressPercent, CacheStatus status) {
        if (cache != null)
            cache.setState(key, progressPercent, status);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setFlag(key, flag);
    }

    @Override
    public final boolean requestDownload(String key) {
        // A plain request: no overwrite, no autoplay and no PendingIntent.
        return startDownload(key, false, false, null);
    }

    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pi) {
        // A URL already in the pending set returns true without counting a second transfer.
        // Otherwise the transfer is counted and the foreground notification started first. Every
        // exit below except a successfully queued download therefore calls finishTransfer to
        // balance the count.
        final boolean newDownload = !isPendingDownload(key);
        if (newDownload) {
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            if (cache != null && key != null && key.length() > 0) {
                //Check if file exists already
                if (!overwrite && cache.isCached(key)) {
                    String path = cache.getPath(key);
                    File file = new File(path);
                    // A cached item whose file still exists is reported as already cached, and the
                    // counted transfer is released at once. If the file is gone, execution falls
                    // through to a fresh download.
                    if (file != null && file.exists()) {
                        //No need to download, file already exists
                        cache.setStatus(key, CacheStatus.READY);

                        //Broadcast has already been downloaded
                        broadcastAlreadyCached(key, path);
                        finishTransfer();
                        return true;
                    }
                }

                //File isn't already downloaded, so start downloading it
                if (NetworkChecker.isConnected()) {
                    //Queue the item
                    cache.setStatus(key, CacheStatus.QUEUED);

                    //Create the directory
                    File directory = new File(cache.getDirectory());
                    // Creates the cache directory and any missing parents; an existing directory
                    // is left as it is.
                    directory.mkdirs();

                    //Create a temp file path
                    final String tempPath = cache.createTempPath(key);
                    // The item's path is pointed at a temporary file before the download starts,
                    // so EXTRA_TO_PATH below reads back this temp path.
                    cache.setFilePath(key, tempPath);

                    //Start the download
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // FileDownloaderReceiver compares this tag with currentFilename when the
                    // results arrive.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (pi != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                    }
                    // The overwrite argument only decides whether the cached-file check above
                    // runs; the downloader is always sent false.
                    intent.putExtra(EXTRA_OVERWRITE, false);

                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

                    startService(intent);

                    // The transfer stays counted until a downloader or updater outcome for this
                    // URL calls finishTransfer.
                    addPendingUrl(key);

                    return true;
                }
            }
        } else {
            //Already downloading
            return true;
        }
        // Reached for a released map, an empty key or no network. The counted transfer is
        // released, and false tells the caller that nothing was started.
        finishTransfer();
        return false;
    }

    @Override
    public final void cancelDownload(String key) {
        // Only a queued or downloading item gets a cancel request. The downloader's CANCELLED
        // broadcast then updates the status and releases the transfer.
        if (cache != null && key != null && key.length() > 0) {
            CacheStatus status = cache.getStatus(key);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                //Send cancellation request
                Intent intent = new Intent(ACTION_DOWNLOADER_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        // Requires a network connection as well as a cached item. It returns true whenever these
        // hold, even if the path is empty, so true means the request was accepted, not that the
        // file is gone.
        if (cache != null && key != null && key.length() > 0 && NetworkChecker.isConnected() && cache.isCached(key)) {
            String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file != null && file.exists()) {
                    //Delete the file
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                //Update status to mark unloaded
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheStatus.READY);

                                //Notify listeners
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    //File wasn't found anyway!
                    cache.setFlag(key, false);
                    // A file that is already missing is treated as deleted, but no broadcast is
                    // sent.
                    cache.setStatus(key, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with a fixed title, icon and flags. Only the content text and progress change
        // per update, and setOnlyAlertOnce keeps those updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_DOWNLOADS)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    //Returns the part of the path after the last '/' (or '\' if there is none)
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // Example: /files/audio/song.mp3 gives song.mp3, and dir\tune.ogg gives tune.ogg. A name
        // without separators is returned unchanged, and a path ending in a separator gives the
        // empty string.
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * A null set means no URLs are pending, and a null argument returns false.
     */
    final boolean isPendingDownload(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * The set is created on first use and discarded when it becomes empty, so null and empty mean
     * the same.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }

    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    /**
     * Example: two started downloads give activeTransfers 2. The first outcome drops it to 1 and
     * nothing else happens. The second drops it to 0, which triggers saveIfChanged and then
     * stopForeground(true), removing the notification. The clamp to zero absorbs surplus calls.
     */
    private void finishTransfer() {
        activeTransfers--;
        if (activeTransfers <= 0) {
            activeTransfers = 0;
            saveIfChanged();            //Save cache only when all transfers are finished
            stopForeground(true);
        }
    }

    /**
     * Both times start at zero, so a fresh instance reports no unsaved changes until a status
     * change, load or merge stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        // Example: a status change at 5000 ms after a save begun at 4000 ms counts as unsaved
        // until the next confirmed save.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename. startSaving ignores an empty name, a released map, and a file
     * whose save is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Stores true under PREF_NOT_FOUND followed by the filename; for the filename old, the key is
     * notfound_old. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes; an empty name or a missing entry yields false.
     */
    private static boolean markedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_NOT_FOUND + filename, false);
            }
        }
        return false;
    }

    /**** Cache persistence ****/

    private void setCurrentCache(String filename, boolean merge) {
        //Try to get the cache from the global list
        final AudioCacheMap newCache = getCache(filename);
        // When the name is not in the static table, a fresh empty map becomes current at once and
        // is registered under the name before the load starts. The merge argument has no effect on
        // this path.
        if (newCache == null) {
            //Create the new cache
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = broadcastListener;

            //Add it to the global list
            putCache(filename, cache);

            //Load the cache
            startLoading(filename);
        } else {
            // A map taken from the table gets this service's listeners, because onDestroy of an
            // earlier instance may have left them null.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = broadcastListener;
            //Merge the previous cache into the new one
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        // Set last, whichever branch ran.
        currentFilename = filename;
    }

    /**
     * Acts only on a name other than the current file whose map is in the static table. The old
     * file's map absorbs the current map and takes its place under currentFilename. The old file
     * is then deleted, marked not found and removed from the table under its old name. Returns
     * true only in that case.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap oldCache = getCache(filename);
            if (oldCache != null) {
                //Merge the current cache entries into the loaded cache ready for saving
                if (oldCache != null) {
                    oldCache.deleteListener = deleteListener;
                    oldCache.statusListener = broadcastListener;
                    if (oldCache != cache && cache != null)
                        oldCache.mergeFrom(cache);

                    //Make this new cache current
                    cache = oldCache;

                    //Add it to the global list
                    putCache(currentFilename, cache);
                }

                //Delete the original cache file
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // Deletion is fire-and-forget, with an empty callback.
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {}
                    });
                    deleteTask.execute(path);
                }

                // Marked even if the file was already missing, so startMergeAndDelete will not try
                // this name again.
                markNotFound(this, filename);

                //Remove the merged cache from the global list
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an empty name, before the table exists, or when the name is absent.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
    }

    /**
     * The table is static and shared by every instance in the process. ConcurrentHashMap rejects
     * null values, so a null map removes the entry instead. An empty name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            //Create global list of all saved caches, if necessary
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            //Add the cache to the list
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Always saves the map in use, whatever name is given.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // Only one save per file runs at a time: a request for the name already in savingFilename
        // is dropped. The map is registered in the table, then savingFilename and saveStartTime
        // are set before the saver starts, so its reply can be matched and timed.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            //Make sure this cache is in the global list
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);

            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;  //Flag it as current save task
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoading(String filename) {
        // A request for the file that is already loading is dropped. loadingFilename is set before
        // startService so the loader's reply can be matched.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;

            startService(intent);

            //Clear a deferred load of this file
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /*** Broadcasters ****/

    final void broadcastDeleted(String key, String path) {
        // Every broadcaster below adds CATEGORY_DEFAULT and sends through LocalBroadcastManager,
        // so only receivers in this process see the intent.
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_DELETED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FROM_URI, key);
        resultIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(resultIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(resultIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FROM_URI, key);
        resultIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcast.sendBroadcast(resultIntent);
    }

    private void broadcastAlreadyCached(String key, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FROM_URI, key);
        resultIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(resultIntent);
    }

    /**
     * Carries the cache filename and serves both save and load cancellations.
     */
    final void broadcastCancelled(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_CANCELLED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(resultIntent);
    }

    /**
     * Both callers pass an item key, which goes out as EXTRA_FILE together with the message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        resultIntent.putExtra(EXTRA_FILE, filename);
        localBroadcast.sendBroadcast(resultIntent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used where no item or message is
     * available.
     */
    final void broadcastError() {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(resultIntent);
    }

    /**
     * Assigned in onCreate; used for every broadcast and every receiver registration.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Incremented by startForegroundNotification and decremented by finishTransfer, which clamps
     * it at zero.
     */
    private int activeTransfers;
    /**
     * URLs whose outcome must release a counted transfer; null when empty.
     */
    private Set<String> pendingUrls;

    private StatusListener externalListener;
    /**
     * Empty when idle after onCreate; the duplicate guard in startSaving compares against it.
     */
    private String savingFilename;      //Name of file currently being saved

    /**
     * Name of the SharedPreferences file that holds the not-found flags.
     */
    private final static String     NAME                              = "AudioCacheService";
    /**
     * Channel id used both for the channel created in onCreate and for the notification builder.
     */
    final static String             CHANNEL_DOWNLOADS                 = "audio_cache";
    private final static String     PREF_NOT_FOUND                    = "notfound_";
    /**
     * Passed to every AudioCacheMap this service creates.
     */
    private final static int        DEFAULT_CACHE_SIZE                = 1024;
    /**
     * Actions that onStartCommand handles.
     */
    public final static String      ACTION_START                      = "com.valtevan.lullabies.AudioCache.action.START";
    public final static String      ACTION_SAVE_CACHE                 = "com.valtevan.lullabies.AudioCache.action.SAVE_CACHE";
    public final static String      ACTION_LOAD_CACHE                 = "com.valtevan.lullabies.AudioCache.action.LOAD_CACHE";
    public final static String      ACTION_DELETE                     = "com.valtevan.lullabies.AudioCache.action.DELETE";
    public final static String      ACTION_DOWNLOAD                   = "com.valtevan.lullabies.AudioCache.action.DOWNLOAD";
    public final static String      ACTION_SET_ITEM                   = "com.valtevan.lullabies.AudioCache.action.SET_ITEM";
    /**
     * Actions this service broadcasts locally to its listeners.
     */
    public final static String      ACTION_BROADCAST_SAVED            = "com.valtevan.lullabies.AudioCache.broadcast.SAVED";
    public final static String      ACTION_BROADCAST_CANCELLED        = "com.valtevan.lullabies.AudioCache.broadcast.CANCELLED";
    public final static String      ACTION_BROADCAST_ERROR            = "com.valtevan.lullabies.AudioCache.broadcast.ERROR";
    public final static String      ACTION_BROADCAST_DOWNLOADING      = "com.valtevan.lullabies.AudioCache.broadcast.DOWNLOADING";
    public final static String      ACTION_BROADCAST_DOWNLOADED       = "com.valtevan.lullabies.AudioCache.broadcast.DOWNLOADED";
    public final static String      ACTION_BROADCAST_ALREADY_IN_CACHE = "com.valtevan.lullabies.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String      ACTION_BROADCAST_DELETED          = "com.valtevan.lullabies.AudioCache.broadcast.DELETED";
    public final static String      ACTION_BROADCAST_STATUS_CHANGE    = "com.valtevan.lullabies.AudioCache.broadcast.STATUS_CHANGE";
    public final static String      ACTION_BROADCAST_LOADED           = "com.valtevan.lullabies.AudioCache.broadcast.LOADED";
    /**
     * Extra keys shared by the service's own intents and broadcasts.
     */
    public final static String      EXTRA_FILENAME                    = "com.valtevan.lullabies.extra.FILENAME";
    public final static String      EXTRA_FILE                        = "com.valtevan.lullabies.extra.FILE";
    public final static String      EXTRA_MERGE_AND_DELETE            = "com.valtevan.lullabies.extra.MERGE_AND_DELETE";
    public final static String      EXTRA_CURRENT_STATUS              = "com.valtevan.lullabies.extra.STATUS";
    public final static String      EXTRA_ONLY_IF_CHANGED             = "com.valtevan.lullabies.extra.ONLY_IF_CHANGED";
    public final static String      EXTRA_TIMESTAMP                   = "com.valtevan.lullabies.extra.TIMESTAMP";

    /**
     * FileDownloader outcomes heard by FileDownloaderReceiver. ACTION_DOWNLOADER_CANCEL is the
     * request that cancelDownload sends to the downloader.
     */
    public final static String     DOWNLOADER_BROADCAST_DOWNLOADING  = "com.valtevan.lullabies.FileDownloader.broadcast.DOWNLOADING";
    public final static String     DOWNLOADER_BROADCAST_PROGRESS     = "com.valtevan.lullabies.FileDownloader.broadcast.PROGRESS";
    public final static String     DOWNLOADER_BROADCAST_DOWNLOADED   = "com.valtevan.lullabies.FileDownloader.broadcast.DOWNLOADED";
    public final static String     DOWNLOADER_BROADCAST_CANCELLED    = "com.valtevan.lullabies.FileDownloader.broadcast.CANCELLED";
    public final static String     DOWNLOADER_BROADCAST_ERROR        = "com.valtevan.lullabies.FileDownloader.broadcast.ERROR";
    public final static String     ACTION_DOWNLOADER_CANCEL          = "com.valtevan.lullabies.FileDownloader.action.CANCEL";
    /**
     * Extras carried by download requests and by downloader broadcasts.
     */
    public final static String     EXTRA_FROM_URI                    = "com.valtevan.lullabies.extra.FROM_URI";
    public final static String     EXTRA_TO_PATH                     = "com.valtevan.lullabies.extra.TO_PATH";
    public final static String     EXTRA_OVERWRITE                   = "com.valtevan.lullabies.extra.OVERWRITE";
    public final static String     EXTRA_PROGRESS_BYTES              = "com.valtevan.lullabies.extra.PROGRESS_BYTES";
    public final static String     EXTRA_TOTAL_BYTES                 = "com.valtevan.lullabies.extra.TOTAL_BYTES";
    public final static String     EXTRA_ACCEPT_HEADER               = "com.valtevan.lullabies.extra.ACCEPT_HEADER";
    public final static String     EXTRA_AUTOPLAY_INTENT             = "com.valtevan.lullabies.extra.AUTOPLAY_INTENT";
    public final static String     EXTRA_AUTOPLAY                    = "com.valtevan.lullabies.extra.AUTOPLAY";
    public final static String     EXTRA_AUDIO_CACHE_FILENAME        = "com.valtevan.lullabies.extra.AUDIO_CACHE_FILENAME";
    public final static String     EXTRA_ERROR_MESSAGE               = "com.valtevan.lullabies.extra.ERROR_MESSAGE";
    public final static String     EXTRA_UNACCEPTABLE_MIME_TYPES     = "com.valtevan.lullabies.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Saver outcomes heard by AudioCacheSaverReceiver.
     */
    public final static String     SAVER_BROADCAST_SAVED             = "com.valtevan.lullabies.AudioCacheSaver.broadcast.SAVED";
    public final static String     SAVER_BROADCAST_CANCELLED         = "com.valtevan.lullabies.AudioCacheSaver.broadcast.CANCELLED";
    public final static String     SAVER_BROADCAST_ERROR             = "com.valtevan.lullabies.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader outcomes heard by AudioCacheLoaderReceiver.
     */
    public final static String     LOADER_BROADCAST_LOADED           = "com.valtevan.lullabies.AudioCacheLoader.broadcast.LOADED";
    public final static String     LOADER_BROADCAST_FILE_NOT_FOUND   = "com.valtevan.lullabies.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public final static String     LOADER_BROADCAST_CANCELLED        = "com.valtevan.lullabies.AudioCacheLoader.broadcast.CANCELLED";
    public final static String     LOADER_BROADCAST_ERROR            = "com.valtevan.lullabies.AudioCacheLoader.broadcast.ERROR";

    /**
     * Updater outcomes heard by AudioCacheUpdaterReceiver. startUpdater starts the updater with
     * ACTION_UPDATER_SET_DOWNLOADED, with EXTRA_KEY and EXTRA_PATH carrying the URL and the file
     * path.
     */
    public final static String     UPDATER_BROADCAST_SAVED           = "com.valtevan.lullabies.AudioCacheUpdater.broadcast.SAVED";
    public final static String     UPDATER_BROADCAST_CANCELLED       = "com.valtevan.lullabies.AudioCacheUpdater.broadcast.CANCELLED";
    public final static String     UPDATER_BROADCAST_ERROR           = "com.valtevan.lullabies.AudioCacheUpdater.broadcast.ERROR";
    public final static String     ACTION_UPDATER_SET_DOWNLOADED     = "com.valtevan.lullabies.AudioCacheUpdater.action.SET_DOWNLOADED";
    public final static String     EXTRA_KEY                         = "com.valtevan.lullabies.extra.KEY";
    public final static String     EXTRA_PATH                        = "com.valtevan.lullabies.extra.PATH";
}
