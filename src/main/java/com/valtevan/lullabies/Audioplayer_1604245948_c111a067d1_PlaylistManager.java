/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, chosen by the LOAD, EXPAND, SAVE and CANCEL actions. Each step records its PlaylistStatus
 * twice: in the volatile status field and in a private SharedPreferences file, so the static
 * isLoadingOrExpanding-style checks can read progress from any ContextWrapper. Results go out as
 * local broadcasts with filename, playlist id or status extras. A loaded or expanded playlist
 * replaces the static currentPlaylist, which later EXPAND and SAVE intents read. CANCEL takes
 * effect in onStartCommand on the main thread, because onHandleIntent would only reach it after
 * the running job ends.
 */
package com.valtevan.lullabies;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604245948_c111a067d1_PlaylistManager extends IntentService {
            /**
             * Static, so it outlives a single service instance and is shared with callers of
             * setCurrentPlaylist and getCurrentPlaylist; EXPAND and SAVE work on whatever it holds
             * when they run.
             */
            private static Playlist currentPlaylist;

            /**
             * Volatile because the worker thread writes it and onDestroy reads it on the main
             * thread.
             */
            private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

            /**
             * A fresh expander is stored here for each EXPAND, so onStartCommand and onDestroy can
             * cancel it from the main thread while it runs.
             */
            private volatile Playlist.PlaylistExpander expander;

            /**
             * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
             * building anything.
             */
            private volatile boolean cancelRequested;

            /**
             * Assigned in onCreate, which the framework runs before any intent is handled, so
             * every broadcast helper can use it.
             */
            private android.support.v4.content.LocalBroadcastManager broadcastManager;

            /**
             * Holds the reader during LOAD and the writer during SAVE, so cancelling code must
             * check status to tell which one it has.
             */
            private volatile Playlist.PlaylistLoader loader;

    // Common prefix of the names used by this service
    public static String getActionPrefix() {
            // Action and broadcast names below begin with this prefix; the extra keys use the
            // shorter "com.valtevan.lullabies.PlaylistManager.extra." prefix instead.
            return "com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.";
            }

    public Audioplayer_1604245948_c111a067d1_PlaylistManager() {
            // The name is passed to IntentService for its worker thread.
            super("Audioplayer_1604245948_c111a067d1_PlaylistManager");
            }

    static void setCurrentPlaylist(Playlist playlist) {
            // Plain static write with no locking; an EXPAND already running has copied the old
            // value into a local and is not affected.
            currentPlaylist = playlist;
            }

    static Playlist getCurrentPlaylist() {
            return currentPlaylist;
            }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
            // Reads the status last persisted by saveStatus, which stores enum names that valueOf
            // maps back; a missing key or null preferences gives UNKNOWN.
            SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager", Context.MODE_PRIVATE);
            if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
                return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
            return PlaylistStatus.UNKNOWN;
            }

    static Intent createLoadIntent(Context context, String filename) {
            Intent intent = new Intent("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.action.LOAD", null, context, Audioplayer_1604245948_c111a067d1_PlaylistManager.class);
            intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
            // A max age of 0 makes loadPlaylist accept the stored file however old it is, whereas
            // an intent without this extra falls back to one day.
            intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
            return intent;
            }

    static boolean isExpanding(ContextWrapper contextWrapper) {
            return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
            }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
            PlaylistStatus current = getStatus(contextWrapper);
            return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
            }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
            PlaylistStatus current = getStatus(contextWrapper);
            return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
            }

    /**
     * Carries the current status so receivers can tell failures apart, for example NOT_FOUND
     * versus CANCELLED_LOADING; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.STATUS", this.status.name());
            if (filename != null) {
                intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            this.broadcastManager.sendBroadcast(intent);
            }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
            super.onCreate();
            // Local broadcasts are delivered only inside this app's process.
            this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
            // During a save the loader field holds the writer, so the SAVING check keeps a save in
            // progress from being marked cancelled; a pending or running load is cancelled.
            if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
                this.expander.cancel();
            }
            super.onDestroy();
            }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.action.LOAD".equals(action)) {
                    // Persisted before anything else, so isLoadingOrExpanding reports true for the
                    // whole load.
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME");
                    // Without this extra the limit is one day; createLoadIntent passes 0, meaning
                    // no limit.
                    long maxAgeMillis = intent.getLongExtra("com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                    // A null or empty filename skips loading and ends in ERROR_LOADING below.
                    if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived during the load wins even over a successful result:
                    // currentPlaylist is left unchanged and an error broadcast goes out instead.
                    if (this.cancelRequested || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    // loadPlaylist returns non-null only for a fresh file, so status is FRESH
                    // here.
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // A null result leaves the status loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported an error without
                    // throwing; that value goes out in the STATUS extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                    }
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if ("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Copied into a local so a concurrent setCurrentPlaylist cannot swap the
                    // playlist mid-expansion.
                    Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        // All four array ids must be supplied: the default 0 is not a valid
                        // resource id, and getStringArray throws Resources.NotFoundException for
                        // it.
                        int filesResId = intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME");
                        // Saving is considered only when the filename is not "". A null filename
                        // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.valtevan.lullabies.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                        Playlist expanded;
                        // Checked before creating the expander, so a cancel already received skips
                        // all work.
                        if (this.cancelRequested) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, playlist.id);
                            expanded = null;
                            return;
                        } else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expand runs, so a CANCEL handled on
                                // the main thread can stop it part way.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander is seeded with the current playlist's
                                    // description, genre, artwork and sort order before the
                                    // resource arrays go to expand.
                                    this.expander.description = playlist.description;
                                    this.expander.genre = playlist.genre;
                                    this.expander.artwork = playlist.artwork;
                                    this.expander.sortOrder = playlist.sortOrder;
                                    // expand consumes the four parallel resource arrays, and build
                                    // produces a new Playlist; the source playlist stays as it
                                    // was.
                                    expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                        // A cancel during expand discards any built result and reports the
                        // original playlist id.
                        if (this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                            return;
                        }
                        if (expanded != null) {
                            // On success the order is: EXPANDED status, notify AudioService,
                            // replace currentPlaylist and broadcast, then optionally save, which
                            // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.playlistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                                return;
                            }
                            return;
                        }
                        // The expander or resources were unavailable, so nothing was built; the
                        // error still names the playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    // No current playlist to expand, so the error broadcast has neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                if ("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING
                    // if it is null or the filename is missing.
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // By the time a CANCEL is dequeued here, onStartCommand has already acted on it.
                if ("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.action.CANCEL".equals(action)) {
                    // cancelling is handled in onStartCommand
                    }
            }
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                String action = intent.getAction();
                // onStartCommand runs on the main thread as each intent arrives, before it is
                // queued, so a cancel reaches the loader and expander while the worker is still
                // busy with an earlier intent.
                if ("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.action.CANCEL".equals(action)) {
                    this.cancelRequested = true;
                    if (this.loader != null) {
                        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                    }
                    if (this.expander != null) {
                        this.expander.cancel();
                    }
                    // stopSelf asks the service to stop, and onDestroy then repeats the
                    // cancellation. The intent is still passed to super below as usual.
                    stopSelf();
                }
            }
            return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only if the load finished without cancel or error and the file is fresh;
     * every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            Playlist playlist = null;
            this.loader = new Playlist.PlaylistLoader();
            if (this.loader != null) {
                try {
                    // Time is taken before reading, so the age is measured against when the
                    // request started.
                    long currentTimeMillis = System.currentTimeMillis();
                    this.loader.load(this, filename);
                    if (!this.loader.isCancelled() && !this.loader.hasError()) {
                        long age = currentTimeMillis - this.loader.timestamp;
                        // Example: maxAgeMillis 86400000 (one day) and a file stamped two hours
                        // ago give age 7200000, which is FRESH. A timestamp in the future gives a
                        // negative age and STALE. maxAgeMillis 0 accepts any age.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = this.loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.playlistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                } catch (FileNotFoundException unused) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
            // A null playlist, null filename or empty filename fails at once with ERROR_SAVING and
            // an error broadcast.
            if (playlist == null || filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
                return;
            }
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field while status is SAVING, which is what stops onDestroy from
            // cancelling this write.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
            // The field serves in-process reads such as onDestroy and the broadcasts; the
            // preference copy serves the static status checks.
            this.status = playlistStatus;
            saveStatus("STATUS", playlistStatus);
    }

    private void sendSavedBroadcast(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
            SharedPreferences sharedPreferences = getSharedPreferences("com.valtevan.lullabies.Audioplayer_1604245948_c111a067d1.PlaylistManager", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString(key, playlistStatus.name());
                    // commit writes synchronously, so the status is stored before the next step;
                    // all callers run on the worker thread, which keeps this off the main thread.
                    editor.commit();
                }
            }
    }
}
