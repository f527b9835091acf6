/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and the intent's action string selects the job. Loading reads a file through
 * Playlist.PlaylistLoader and checks its age. Expanding builds a new playlist from the current one
 * plus four string-array resources. Saving writes the current or freshly expanded playlist through
 * a loader. Results go out as local broadcasts carrying the file name, playlist id or status name,
 * and the static currentPlaylist holds the latest loaded or expanded playlist for later requests
 * and the rest of the package. Each status change is also written to shared preferences for the
 * static query methods, while cancel requests are handled on the main thread by onStartCommand,
 * even while a job runs.
 */
package com.valtevan.lullabies;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1604245875_ae31e96009_PlaylistManager extends IntentService {

    // Invocation IDs:
    private static final String ACTION_LOAD = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.action.SAVE";

    // Broadcast IDs:
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.broadcast.ERROR";

    // Extras IDs:
    private static final String EXTRA_FILENAME = "com.valtevan.lullabies.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.valtevan.lullabies.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valtevan.lullabies.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences file holding the last status:
    private static final String PREFS_NAME = "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager";

    // Broadcaster:
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Once a cancel arrives it stays true for the rest of this service instance, so later load and
     * expand requests queued to it end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and each save, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    // The current playlist:
    private static Playlist currentPlaylist;

    public Audioplayer_1604245875_ae31e96009_PlaylistManager() {
        super("Audioplayer_1604245875_ae31e96009_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is torn down, but leaves the
        // loader untouched while the status is SAVING; a running or pending expansion is cancelled
        // either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Without the max-age extra a file older than one day counts as stale;
                // createLoadIntent passes 0, which turns the age check off in loadPlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day:
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty file name fails at once with ERROR_LOADING and an error
                // broadcast that carries no file name extra.
                if (!"".equals(filename) && filename != null) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked only after loadPlaylist returns, so a cancel that
                // arrives during the load turns the outcome into CANCELLED_LOADING and
                // currentPlaylist keeps its old value.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist without cancellation means stale, not found or failed,
                        // and the status extra says which, for example STALE for a file older than
                        // the allowed age.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static field once so a concurrent setCurrentPlaylist cannot swap the
                // source midway through this request.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    // Missing resource ids default to 0, which getStringArray cannot resolve, so
                    // callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; if the save flag is set, savePlaylist
                    // then rejects the name and reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources res = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null && (res = getResources()) != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs; it gets the source's id and name, and the lines below copy
                        // description, genre, sort order and artwork.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = sourcePlaylist.description;
                            expander.genre = sourcePlaylist.genre;
                            expander.sortOrder = sourcePlaylist.sortOrder;
                            expander.artwork = sourcePlaylist.artwork;

                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // An expander cancelled during expand() yields CANCELLED_EXPANDING even if a
                    // playlist was built; otherwise a null result means ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the expanded playlist before
                            // currentPlaylist is replaced by it.
                            AudioService.playlistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs after the expanded broadcast, so listeners receive
                            // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or an error afterwards.
                            if (shouldSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread before the intent reaches the worker queue, which lets a
            // cancel reach a job in progress; super.onStartCommand still queues the intent, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so the age is measured against the time the request
                // started rather than when the read finished.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load that throws nothing leaves the status at LOADING and
                // returns null.
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long deltaMillisecs = now - loader.timestamp;

                    // A timestamp in the future also counts as stale. With a max age of 1000 and
                    // now at 5000: timestamp 3500 gives delta 1500, STALE; 4500 gives 500, FRESH;
                    // 6000 gives -1000, STALE. A max age of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 &&
                            (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it has to be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces the load loader in the field; onDestroy skips marking it
            // cancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty file name, or a write that threw
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the value stored by storeStatus, so it reflects the service's last setStatus from any
     * component, even after the service has stopped; UNKNOWN when nothing was stored. valueOf
     * throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                wrapper.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers set the status before broadcasting an error, because broadcastError reads this field
     * for its status extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // worker sends the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The shared start of every action and broadcast ID above, usable to match them by prefix.
     */
    public static String getActionPrefix() {
        return "com.valtevan.lullabies.Audioplayer_1604245875_ae31e96009.PlaylistManager.";
    }

    /**
     * Helper method for building the intent to load a playlist
     *
     * @param context The current context.
     * @param filename The name of the file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service; the max age of 0 disables the staleness
        // check, so a successful load is accepted whatever its timestamp.
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1604245875_ae31e96009_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
