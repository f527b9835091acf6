/*
 * Runs playlist work (load from a stored file, expand from string-array resources, save to a file)
 * one intent at a time on the IntentService worker thread, and reports each outcome through local
 * broadcasts. Progress is kept as a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static getStatus helpers can read it from other components even
 * when no service instance exists. The playlist that succeeded last is held in a static field,
 * which an EXPAND or SAVE request then works on. A CANCEL intent is acted on in onStartCommand on
 * the main thread: it sets volatile flags and cancels the loader and expander, which
 * onHandleIntent checks once its work returns.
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

public class Audioplayer_1604245926_b5b96eab69_PlaylistManager extends IntentService
{
    /**
     * The max-age extra is 0, and loadPlaylist checks age only when it is above 0, so this request
     * accepts a cached playlist of any age; without the extra, onHandleIntent would use one day.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1604245926_b5b96eab69_PlaylistManager.class);
        intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; it is replaced after a successful LOAD or EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only ever set to true here, so after one CANCEL every later LOAD handled by the same
     * instance reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled = false;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value, so setStatus has to
     * run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;

    public Audioplayer_1604245926_b5b96eab69_PlaylistManager()
    {
        super("Audioplayer_1604245926_b5b96eab69_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been saved; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        settings = context.getSharedPreferences(
                "com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != settings && settings.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return "com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when loading succeeds and the cache is fresh enough; otherwise it
     * returns null, having set STALE, NOT_FOUND or ERROR_LOADING, or leaving the status unchanged
     * if the loader was cancelled or reports an error. The loader is kept in a field so a cancel
     * can reach it during load.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillisecs)
    {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (null == playlistStore)
        {
            return null;
        }

        try
        {
            // The time is taken before load, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.hasError())
            {
                // Cancelled or failed; the status is left as it is
                return null;
            }
            // Example: with a one-day limit of 86,400,000 ms and a cache written 90,000,000 ms
            // earlier, cacheAge exceeds the limit and the result is STALE; a timestamp later than
            // now gives a negative age, which also counts as stale.
            long cacheAge = now - playlistStore.timestamp;
            if (maxCacheAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxCacheAgeMillisecs))
            {
                // Playlist in cache is too old.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.playlistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Every status change goes through here, so the field and the stored value match and getStatus
     * reflects it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = getSharedPreferences("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != settings)
        {
            editor = settings.edit();
            if (null != editor)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the following
                // broadcast goes out; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING, as
     * does an IOException; on success the status becomes SAVED and PLAYLIST_SAVED is sent. The new
     * saving loader replaces playlistStore, which onDestroy leaves alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        if (null != playlist && null != filename && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null == playlistStore)
            {
                return;
            }

            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                error = true;
                e.printStackTrace();
            }

        }
        else
        {
            error = true;
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename is passed as given, so it may be null here, in which case
            // broadcastError leaves it out.
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
        // broadcastManager is assigned in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always sent; the filename and playlist id extras are only added when
        // they are not null.
        intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
        {
            intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId)
        {
            intent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the stored status afresh, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needed by every broadcast method; IntentService calls onCreate before it delivers any
        // intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress its loader is not cancelled, so the write can finish; an
        // expander that is pending or running is cancelled in every case.
        if (!(status == PlaylistStatus.SAVING) && null != playlistStore)
        {
            if (playlistStore.isPending() || playlistStore.isRunning())
            {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (null != playlistExpander)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests take effect here, before the queued work runs
        if (null != intent && "com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.action.CANCEL"
                .equals(intent.getAction()))
        {
            // The flag and the cancelled states are read by onHandleIntent once the current load
            // or expand returns.
            cancelled = true;
            if (null != playlistStore)
            {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (null != playlistExpander)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent still goes to the superclass and is queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent)
        {
            return;
        }

        String action = intent.getAction();
        if ("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename =
                    intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME");
            // Default maximum cache age: one day
            long maxCacheAgeMillisecs =
                    intent.getLongExtra("com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename never reaches loadPlaylist; it is reported as
            // ERROR_LOADING with a null filename.
            if (null != filename && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxCacheAgeMillisecs);
                // Cancellation is checked after the load returns, so a playlist loaded before a
                // cancel arrived is dropped and currentPlaylist keeps its old value; an expander
                // cancelled by an earlier request also counts.
                if (cancelled ||
                        (null != playlistStore && playlistStore.isCancelled()) ||
                        (null != playlistExpander && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (null != playlist)
                    {
                        Intent msgIntent;

                        if (null != playlist)
                        {
                            msgIntent = new Intent();
                            msgIntent.setAction("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            msgIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
                            msgIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    }
                    else
                    {
                        Intent msgIntent;
                        msgIntent = new Intent();
                        msgIntent.setAction("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the loader reported an error.
                        msgIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.STATUS", status.name());
                        msgIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if ("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND always works on the playlist loaded or expanded last; if there is none it
            // reports ERROR_EXPANDING with no filename or id.
            Playlist playlist = currentPlaylist;
            if (null != playlist)
            {
                String playlistId = playlist.id;
                Resources resources;
                int filesResId = 0, titlesResId = 0, descResId = 0, typesResId = 0;
                String filename = "";
                boolean saveAfterExpanding = false;
                Playlist expanded;

                // The resource ids default to 0, so a caller needs to supply all four;
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                filesResId =
                        intent.getIntExtra(
                                "com.valtevan.lullabies.PlaylistManager.extra.FILES_RES_ID",
                                0);
                titlesResId =
                        intent.getIntExtra(
                                "com.valtevan.lullabies.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                descResId =
                        intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                typesResId =
                        intent.getIntExtra("com.valtevan.lullabies.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                filename =
                        intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME");
                // A null filename is not equal to "", so the extra alone decides; for example, a
                // null filename with the flag true reaches savePlaylist, which reports
                // ERROR_SAVING.
                saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra("com.valtevan.lullabies.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                // A cancel received before expansion starts ends the request here, without
                // changing currentPlaylist or saving.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                }
                else if (null != playlist && null != (resources = getResources()))
                {
                    // Kept in a field so onStartCommand or onDestroy can cancel it during expand;
                    // genre, description, artwork and sort order come from the source playlist,
                    // and only the tracks come from the four arrays.
                    playlistExpander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (null != playlistExpander)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] desc = resources.getStringArray(descResId);
                        String[] types = resources.getStringArray(typesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.genre = playlist.genre;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.sortOrder = playlist.sortOrder;
                        expanded = expander.expand(files, titles, desc, types).build();
                    }
                    else
                    {
                        expanded = null;
                    }
                }
                else
                {
                    expanded = null;
                }

                // Cancellation is checked before the result, so a playlist built just before a
                // cancel is discarded.
                if (null != playlistExpander && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (null != expanded)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent msgIntent;
                    // AudioService gets the expanded playlist. currentPlaylist is switched to it
                    // just below.
                    AudioService.playlistExpanded(expanded);

                    if (null != expanded)
                    {
                        msgIntent = new Intent();
                        msgIntent.setAction("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast and before
                        // the optional save, which writes this same object.
                        currentPlaylist = expanded;
                        msgIntent.putExtra("com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.action.SAVE".equals(action))
        {
            // The status is stored before savePlaylist, which also handles a null currentPlaylist
            // or filename by reporting ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra("com.valtevan.lullabies.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.valtevan.lullabies.Audioplayer_1604245926_b5b96eab69.PlaylistManager.action.CANCEL".equals(action))
        {
            // Do nothing
            ;
        }
    }
}
