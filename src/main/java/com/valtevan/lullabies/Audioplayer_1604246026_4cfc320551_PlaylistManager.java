/*
 * Runs playlist jobs on a background queue, handling one intent at a time in onHandleIntent: it
 * loads a playlist from a file with an age check, expands the current playlist from four
 * string-array resources, or saves it to a file. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static query methods can report progress without
 * the service instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A loaded or expanded playlist is kept in a static field shared with callers, and a
 * cancel intent is caught in onStartCommand so it can stop work that is already running.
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
 * Background service that loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audioplayer_1604246026_4cfc320551_PlaylistManager extends IntentService {

    /**
     * Intent actions matched by onHandleIntent and onStartCommand; a CANCEL intent is still queued
     * but does nothing once it reaches onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.valtevan.lullabies.Audioplayer_1604246026_4cfc320551.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.valtevan.lullabies.Audioplayer_1604246026_4cfc320551.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.valtevan.lullabies.Audioplayer_1604246026_4cfc320551.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.valtevan.lullabies.Audioplayer_1604246026_4cfc320551.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.valtevan.lullabies.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valtevan.lullabies.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.valtevan.lullabies.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * getPrefix returns a constant literal, so it can be called from these static initializers
     * while the class is still being initialised.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Name of the private preferences file where setStatus mirrors the status under the STATUS
     * key.
     */
    private static final String PREFS_NAME = "com.valtevan.lullabies.Audioplayer_1604246026_4cfc320551.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared afterwards, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1604246026_4cfc320551_PlaylistManager() {
        super("Audioplayer_1604246026_4cfc320551_PlaylistManager");
    }

    /**
     * Creates the intent that loads a playlist from a file.
     * 
     * @param context
     *            the context
     * @param filename
     *            the filename
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604246026_4cfc320551_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1604246026_4cfc320551_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; without this extra onHandleIntent would use one day.
        loadIntent.putExtra(Audioplayer_1604246026_4cfc320551_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load a playlist from a file.
     * 
     * @param filename
     *            the filename
     * @param maxAge
     *            the max age
     * 
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Time is taken before loading, so the age is measured from when the load began,
                // not when it ended.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // When the loader reports cancellation or an error without throwing, no status is
                // set here and null is returned, leaving the LOADING status from onHandleIntent in
                // place.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasError())) {
                    // check age only if loading was neither cancelled nor failed

                    long age = now - playlistLoader.timestamp;

                    // A max age of zero or less accepts any timestamp. Otherwise the age must lie
                    // between 0 and maxAge; for example, with a one-day limit (86,400,000 ms) a
                    // file stamped two hours earlier (age 7,200,000) is FRESH, while one stamped
                    // in the future gives a negative age and is STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be caught as a generic loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the stored playlist status
     * 
     * @param c
     *            the Context
     * 
     * @return the stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus loadStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(STATUS)) {
            // The stored string is always written by persistStatus using name(), so valueOf maps
            // it back to the same constant.
            status = PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the prefix used by the PlaylistManager class.
     * 
     * @return the prefix
     */
    public static String getPrefix() {
        return "com.valtevan.lullabies.Audioplayer_1604246026_4cfc320551.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * 
     * @param playlist
     *            the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     * 
     * @param playlist
     *            the playlist to save
     * @param filename
     *            the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // An empty or missing filename is rejected before any file work; the error broadcast then
        // carries whatever filename was passed, possibly null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast is sent only after save returned without an IOException and the
            // SAVED status was recorded.
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting with every change lets loadStatus and the is... methods see progress from
        // outside the service.
        persistStatus(STATUS, status);
    }

    /**
     * Broadcast that the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Persists the playlist status
     * 
     * @param key
     *            the key
     * @param status
     *            the status
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is on disk
                // before the next step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error
     * 
     * @param filename
     *            the filename, or null
     * @param playlistId
     *            the playlist id, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failing status first and the
        // receiver learns which step failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current playlist
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is being expanded
     * 
     * @param c
     *            the Context
     * 
     * @return true if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper c) {
        // These checks read the persisted value rather than the field, so they work from any
        // ContextWrapper, even when no service instance exists.
        return (loadStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is being loaded or expanded
     * 
     * @param c
     *            ContextWrapper
     * 
     * @return true if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = loadStatus(c);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is being saved or expanded
     * 
     * @param c
     *            ContextWrapper
     * 
     * @return true if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = loadStatus(c);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onHandleIntent and every broadcast helper use it, and onCreate
        // always runs before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the loader if we're still loading
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The state is set directly, and the loader's own checks of isCancelled let load
                // stop early.
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // cancel the expander if we're still expanding
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING through an error broadcast rather than as not loaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING if the loader flagged an error without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is updated before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the playlist kept in the static field, which a previous
            // load, expand or setCurrentPlaylist must have set.
            final Playlist source = currentPlaylist;
            Playlist playlist = null;

            if (source == null) {
                // error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // The id is taken now so that error broadcasts after expansion still name the
                // source playlist.
                final String playlistId = source.id;

                // Each resource id defaults to 0 when its extra is absent; the four arrays are
                // passed to expand in the order files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string rules out saving here; a null filename still allows it, and
                // savePlaylist then records ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before expansion ends the job at once with
                // CANCELLED_EXPANDING, and no expander is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else if (source == null) {
                    playlist = null;
                } else {
                    Resources res = getResources();

                    if (res == null) {
                        playlist = null;
                    } else {
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);

                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist, so the expanded
                            // playlist keeps the same description, genre, sort order and artwork.
                            playlistExpander.description = source.description;
                            playlistExpander.genre = source.genre;
                            playlistExpander.sortOrder = source.sortOrder;
                            playlistExpander.artwork = source.artwork;
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    }
                }

                // The expander may be cancelled from onStartCommand while expand is running; that
                // takes precedence over any playlist it produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static field is replaced and before the
                    // expanded broadcast is sent.
                    AudioService.playlistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // save the playlist, if necessary
                    if (saveAfterExpanding) {
                        // Saving runs in this same job, after the expanded broadcast, so receivers
                        // may see EXPANDED before the status becomes SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist the static field holds; a null playlist or filename ends in
            // ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // ignore here; handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping triggers onDestroy, which cancels a loader or expander that is still
                // running or pending.
                stopSelf();
            }
        }

        // Every intent, cancel included, is passed on so the IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
