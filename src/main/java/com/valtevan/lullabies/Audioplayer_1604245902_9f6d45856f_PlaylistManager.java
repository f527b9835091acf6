/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local broadcast receivers. onHandleIntent dispatches on the ACTION_*
 * string: it calls loadPlaylist or savePlaylist, or rebuilds the in-memory playlist from four
 * string-array resources. Each load, expand and save step records a PlaylistStatus both in the
 * status field and in SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can answer without a running instance. The static currentPlaylist holds the
 * shared result: a successful load or expand replaces it, and a save writes it out. A cancel
 * intent is acted on in onStartCommand on the main thread, which flags the loader and expander the
 * worker is using.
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

// Actions: ACTION_LOAD (filename), ACTION_SAVE (filename),
// ACTION_EXPAND (files_res_id, titles_res_id, descriptions_res_id, track_types_res_id, save_flag, filename), ACTION_CANCEL
// Broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR

public class Audioplayer_1604245902_9f6d45856f_PlaylistManager extends IntentService {
/**
 * Action names share the prefix returned by getActionPrefix. The first four are request actions
 * handled in onHandleIntent, and the last five are the actions of outgoing local broadcasts.
 */
private static final String ACTION_LOAD = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.action.SAVE";
private static final String ACTION_CANCEL = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.action.CANCEL";
private static final String ACTION_PLAYLIST_LOADED = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String ACTION_PLAYLIST_NOT_LOADED = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String ACTION_PLAYLIST_EXPANDED = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String ACTION_PLAYLIST_SAVED = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String ACTION_ERROR = "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.broadcast.ERROR";
/**
 * Extra keys use a shorter prefix than the actions. EXTRA_FILENAME is read from request intents
 * and also written into broadcasts, while EXTRA_STATUS and EXTRA_PLAYLIST_ID are only written into
 * broadcasts.
 */
private static final String EXTRA_FILENAME = "com.valtevan.lullabies.PlaylistManager.extra.FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS = "com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_STATUS = "com.valtevan.lullabies.PlaylistManager.extra.STATUS";
private static final String EXTRA_PLAYLIST_ID = "com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_FILES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valtevan.lullabies.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
/**
 * 24 hours. This is the default max age for a load intent that carries no
 * EXTRA_MAX_AGE_MILLISECS. createLoadIntent always passes 0, which turns the staleness check off.
 */
private static final long PLAYLIST_REFRESH_MILLISECS = DateUtils.DAY_IN_MILLIS;

/**
 * These are volatile because onStartCommand and onDestroy run on the main thread and read or flag
 * them, while onHandleIntent assigns and uses them on the worker thread.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private LocalBroadcastManager broadcastManager;
/**
 * Static, so it outlives any one service instance and is what getCurrentPlaylist returns to other
 * classes. It is replaced only after a successful load or expand, or through setCurrentPlaylist.
 */
static private Playlist currentPlaylist;
/**
 * Set only by onStartCommand on a cancel intent. onHandleIntent checks it after loading and before
 * expanding.
 */
private volatile boolean cancelled;

  public Audioplayer_1604245902_9f6d45856f_PlaylistManager() {
    super("Audioplayer_1604245902_9f6d45856f_PlaylistManager");
  }

  /**
   * Builds a load request with a max age of 0L. onHandleIntent falls back to the 24-hour default
   * only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent =
        new Intent(ACTION_LOAD, null, context, Audioplayer_1604245902_9f6d45856f_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // a max age of 0 disables the staleness check.
    intent.putExtra(Audioplayer_1604245902_9f6d45856f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  /**
   * Returns the loaded playlist only when status ends as FRESH, and AudioService is told before
   * onHandleIntent stores it. It returns null when the file is stale, missing or unreadable, and
   * also when the loader reports cancellation or an error; in that last case status is left as the
   * caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // Read before load runs, so the age is measured from the start of the load rather than its
        // end.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasError()) {
          long age = now - loader.timestamp;
          // Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
          // so the result is STALE and null. A timestamp ahead of now gives a negative age and is
          // also STALE.
          if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
            // file loaded, but it's too old
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
              AudioService.playlistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnf) {
        // FileNotFoundException is an IOException, so it must be caught first to give NOT_FOUND
        // instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the field, so it works from any context in the same
   * app. A missing key gives UNKNOWN, and Enum.valueOf throws IllegalArgumentException if the
   * stored text names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context){
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is the action prefix without its trailing dot, the same name that
    // putStatus writes to.
    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
    if (prefs != null) {
      status = prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }
    return status;
  }
  /**
   * This is the common prefix of the ACTION_* strings, kept with its trailing dot.
   */
  public static String getActionPrefix() {
    return "com.valtevan.lullabies.Audioplayer_1604245902_9f6d45856f.PlaylistManager.";
  }
  /**
   * Lets other code set the playlist that ACTION_EXPAND and ACTION_SAVE work on.
   */
  static void setCurrentPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  }
  /**
   * A null playlist, or a null or empty filename, fails without touching storage. Otherwise status
   * goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an
   * ERROR broadcast on IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {

      setStatus(PlaylistStatus.SAVING);
      // Assigning the field makes this save visible to onDestroy and onStartCommand. onDestroy
      // leaves it alone because status is SAVING here.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  /**
   * Updates memory and storage together. broadcastError and the NOT_LOADED broadcast read the
   * field, so status must be set before them.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }
  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on this worker thread, so the stored status is in place
        // before any broadcast sent after it.
        editor.commit();
      }
    }
  }
  /**
   * Either id may be null and is then left out of the intent. EXTRA_STATUS always carries the
   * current status name, for example ERROR_SAVING after a failed save.
   */
  private void broadcastError(String filename, String playlistid) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistid != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  /**
   * These predicates read the stored status, so a status written by an earlier service instance
   * counts too.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any onHandleIntent, so every broadcast helper can rely on
    // broadcastManager being set.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {

    // stop a loader or expander that is still busy, unless a save is in progress.
    if ((! (status == PlaylistStatus.SAVING)) && (loader != null) &&
        (loader.isRunning() || loader.isPending())) {
        // The loader is cancelled by writing its state directly, whereas the expander goes through
        // cancel().
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
        expander.cancel();
    }

    super.onDestroy();
  }

    /**
     * Runs on the single worker thread, one intent at a time, so a LOAD queued after an EXPAND
     * sees the playlist that the expand produced.
     */
    @Override protected void onHandleIntent(Intent intent) {
      if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_REFRESH_MILLISECS);
          if ((filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          } else {
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation takes precedence over whatever loadPlaylist returned. The service flag,
            // a cancelled loader or a cancelled expander left from an earlier request all give
            // CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
            else {
              if (playlist == null) {
                // notify ui
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader ended with an error.
                broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              else {
                currentPlaylist = playlist;
                // notify ui, pass the playlist id
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
          }
        }
        else if (ACTION_EXPAND.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          // Copied into a local so the check and the expansion use one playlist even if
          // setCurrentPlaylist is called meanwhile.
          Playlist current = currentPlaylist;
          if (current == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
          else {
            String playlistid = current.id;
            // All four ids are required: the default 0 names no resource, and getStringArray
            // throws Resources.NotFoundException for it.
            int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a filename of "" forces save to false. A null filename with the flag true
            // keeps save true, and savePlaylist then ends in ERROR_SAVING.
            boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistid);
              return;
            }
            else if (current != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander starts from the current playlist's id and name and copies its
                // genre, description, artwork and sort order, so only the tracks come from the
                // resources.
                expander = new Playlist.PlaylistExpander(current.id, current.name);
                if (expander != null) {
                  String[] files = resources.getStringArray(files_res_id);
                  String[] titles = resources.getStringArray(titles_res_id);
                  String[] descriptions = resources.getStringArray(descriptions_res_id);
                  String[] types = resources.getStringArray(types_res_id);
                  expander.genre = current.genre;
                  expander.description = current.description;
                  expander.artwork = current.artwork;
                  expander.sortOrder = current.sortOrder;
                  playlist = expander.expand(files, titles, descriptions, types).build();
                }
              }
            }
            // Checked after expand returns, since onStartCommand may cancel the expander while it
            // runs.
            if (expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistid);
            }
            else {
              if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist. currentPlaylist is replaced only afterwards.
                AudioService.playlistExpanded(playlist);
                if (playlist != null) {
                  currentPlaylist = playlist;
                  // notify ui, pass the playlist id
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving happens after the EXPANDED broadcast, so listeners hear of the expansion
                // before the SAVED or ERROR broadcast.
                if (save) {
                  savePlaylist(playlist, filename);
                }
              }
              else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistid);
              }
            }
          }
        }
        else if (ACTION_SAVE.equals(action)) {
          // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
          // missing.
          setStatus(PlaylistStatus.SAVING);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
          // cancelling is handled in onStartCommand.
        }
      }
    }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
   * is still busy with an earlier request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // a cancel request stops the running loader and expander.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if  (loader != null)
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued here and reaches onHandleIntent, where it has no further
    // effect.
    return super.onStartCommand(intent, flags, startId);

  }
}
