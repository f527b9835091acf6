/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can report progress from any context. Results
 * go out as local broadcasts carrying the file name, playlist id or status name. The last loaded
 * or expanded playlist is held in a static field that SAVE and EXPAND read. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

import com.valtevan.lullabies.Playlist.PlaylistExpander;
import com.valtevan.lullabies.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.valtevan.lullabies.PlaylistStatus.*;

public class Audioplayer_1604246048_466d0fd622_PlaylistManager extends IntentService {


    /**
     * Latest status of this instance. setStatus also persists it, and broadcastError and the
     * NOT_LOADED broadcast read it, so it must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Shared by every instance and by the static accessors. It is replaced only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
     * and cancel whichever one the worker thread is using.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and checked by the worker thread after a load and before an
     * expansion; nothing in this class clears it.
     */
    private volatile boolean cancelled;


    public Audioplayer_1604246048_466d0fd622_PlaylistManager() {
        super("Audioplayer_1604246048_466d0fd622_PlaylistManager");
    }

    /**
     * Max age is 0 here, so loadPlaylist skips the staleness check for loads started this way. A
     * LOAD intent that lacks the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent i = new Intent("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.action.LOAD", null, context, Audioplayer_1604246048_466d0fd622_PlaylistManager.class);
        i.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Reads fileName through a new PlaylistLoader and, unless the file is older than maxAgeMillis,
     * hands the list to AudioService and returns it. The age is measured from the time taken just
     * before loading began.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis){

        Playlist list = null;

        loader = new PlaylistLoader();

        if(loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long elapsed = now - loader.timestamp;
                    // Only a positive max age enables the check. A timestamp later than now
                    // (negative elapsed) also counts as stale. With a 24-hour max age (86,400,000
                    // ms), a file modified 25 hours ago gives elapsed 90,000,000, so the result is
                    // STALE and null.
                    boolean isStale = maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis);
                    if (isStale) {
                        setStatus(STALE);
                    } else {
                        list = loader.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.playlistLoaded(list);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other read failures, so listeners get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null after STALE, NOT_FOUND or ERROR_LOADING. Also null if the loader was cancelled or
        // failed, in which case the status stays as the caller set it.
        return list;
    }

    /**
     * Reads the status last committed by setStatus, so callers need only a context, not the
     * running service. With no stored value the answer is UNKNOWN; the stored text is the enum
     * constant's name, turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context){

        PlaylistStatus status = UNKNOWN;

        SharedPreferences prefs;

        prefs = context.getSharedPreferences("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains("STATUS")){
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
            }
        }
        return status;
    }



    /**
     * Every action and broadcast string in this class begins with this prefix, followed by
     * "action." or "broadcast." and the name.
     */
    public static String getActionPrefix() {
        return "com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
     * status moves to SAVING, then to SAVED or ERROR_SAVING, each with its matching broadcast.
     * While the status is SAVING, onDestroy leaves the new loader alone.
     */
    private void savePlaylist(Playlist playlist, String fileName){

        if(playlist == null || fileName == null || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     * commit writes synchronously, so a static reader sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        writeStatusPreference("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String fileName){
        Intent intent = new Intent();
        intent.setAction("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum constant's name, the form readStatus parses back.
     */
    private void writeStatusPreference(String key, PlaylistStatus statusval) {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusval.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first. The file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId){

        Intent intent = new Intent();
        intent.setAction("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status any instance
     * committed, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process. The manager must exist before onHandleIntent
        // sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Any other running or pending load, and any running
        // or pending expansion, is cancelled.
        if(status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.State.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread. Each branch sets its in-progress status first, so the static
        // helpers report it while the work runs.
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LOADING);
                String fileName = intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the intent lacks the extra.
                long maxAge = intent.getLongExtra("com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist list = loadPlaylist(fileName, maxAge);
                    // The result is reported only if CANCEL hasn't arrived, the loader wasn't
                    // cancelled, and no expander was cancelled. Otherwise CANCELLED_LOADING
                    // is broadcast, even if a list was read.
                    boolean notCancelled = !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled());
                    if (notCancelled) {
                        if (list != null) {
                            if (list != null) {

                                //broadcast notice that it's ready for the app's main thread to display
                                //something

                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                 // Stored before the broadcast so receivers that call
                                 // getCurrentPlaylist get this list.
                                 currentPlaylist = list;

                                bcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", fileName);
                                bcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", list.id);

                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        } else {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING if the loader ended cancelled or with an error.
                            bcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.STATUS", status.name());
                            bcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", fileName);

                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name is reported as a loading error without creating a
                    // loader.
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;
                // Snapshot of the shared playlist that shadows the static field, so the whole
                // expansion works on one list even if another caller replaces it.
                Playlist currentPlaylist = Audioplayer_1604246048_466d0fd622_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Resource ids missing from the intent come back as 0.
                    int filesResId = intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);


                    String fileName = intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME");
                    // A null name passes the empty-string test, so an autosave request with no
                    // FILENAME still reaches savePlaylist, which ends in ERROR_SAVING.
                    boolean autosave = !"".equals(fileName) && intent.getBooleanExtra("com.valtevan.lullabies.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Covers a CANCEL that arrived before this intent was handled.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    //try to expand the current playlist
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] typesArrays = res.getStringArray(trackTypesResId);

                                // The expander gets the current playlist's general values,
                                // alongside the resource arrays passed to expand.
                                expander.genre = currentPlaylist.genre;
                                expander.artwork = currentPlaylist.artwork;
                                expander.description = currentPlaylist.description;
                                expander.sortOrder = currentPlaylist.sortOrder;

                                playlist = expander.expand(files, titles, descriptions, typesArrays).build();
                            }
                        }
                    }

                    // A cancelled expansion takes precedence over any built result, so the shared
                    // playlist is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);

                        // Receives the built playlist; the static field switches to it only below.
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {

                             Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast and before the autosave, so receivers and
                            // later SAVE intents use the expanded list.
                            Audioplayer_1604246048_466d0fd622_PlaylistManager.currentPlaylist = playlist;

                            bcastIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }


                        // The autosave runs only after the EXPANDED broadcast, and its status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (autosave) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }
                else {
                    // Without a current playlist there is nothing to expand and no playlist id to
                    // report.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the shared playlist is when this intent runs. With no current
                // playlist, savePlaylist turns this into ERROR_SAVING.
                setStatus(SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }

            else if ("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.action.CANCEL".equals(action)) {
                //handle cancellations in onStartCommand() rather than here
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
     * reaches a load or expansion the worker thread is still running. The intent is still passed
     * to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            String action =  intent.getAction();
            if ("com.valtevan.lullabies.Audioplayer_1604246048_466d0fd622.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop even if other intents are still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
