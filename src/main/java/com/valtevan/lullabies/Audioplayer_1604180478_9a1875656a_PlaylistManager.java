/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread. It
 * reports each outcome through local broadcasts and keeps its progress as a status name in private
 * shared preferences. Successful load and expand jobs put their result in the static current
 * playlist, and expand and save read it, so they need a playlist set first by a load, an expand or
 * setCurrentPlaylist. Static helpers read the stored status, so other components can tell whether
 * work is under way. A cancel intent is caught in onStartCommand so it can flag a job that is
 * already running.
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

public class Audioplayer_1604180478_9a1875656a_PlaylistManager extends IntentService {

  /**
   * This name is both the shared preferences file and the prefix of every action and broadcast
   * string, so changing it changes all of them and leaves any stored status behind.
   */
  static final String PREFS_FILENAME = "com.valtevan.lullabies.Audioplayer_1604180478_9a1875656a.PlaylistManager";

  static final String ACTION_LOAD = PREFS_FILENAME + ".action.LOAD";
  static final String ACTION_EXPAND = PREFS_FILENAME + ".action.EXPAND";
  static final String ACTION_SAVE = PREFS_FILENAME + ".action.SAVE";
  static final String ACTION_CANCEL = PREFS_FILENAME + ".action.CANCEL";

  public static final String BROADCAST_SAVED = PREFS_FILENAME + ".broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_LOADED = PREFS_FILENAME + ".broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_NOT_LOADED = PREFS_FILENAME + ".broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_EXPANDED = PREFS_FILENAME + ".broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_ERROR = PREFS_FILENAME + ".broadcast.ERROR";

  static final String EXTRA_FILES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = "com.valtevan.lullabies.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valtevan.lullabies.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.valtevan.lullabies.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID";

  static final String KEY_STATUS = "STATUS";

  /**
   * Static so it outlives each service instance; the load and expand broadcast helpers or
   * setCurrentPlaylist write it, and the expand and save branches read it.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once a cancel intent sets this it stays true for the rest of this instance, so later load and
   * expand jobs in the same instance also report as cancelled.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status, read by onDestroy and put into broadcast extras; setStatus
   * keeps it in step with the stored one.
   */
  private volatile PlaylistStatus status;

  public Audioplayer_1604180478_9a1875656a_PlaylistManager() {
    super("Audioplayer_1604180478_9a1875656a_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  } // end constructor


  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604180478_9a1875656a_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // a maximum age of 0 means a saved playlist never goes stale
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  } // end method

  /**
   * Returns UNKNOWN when nothing was stored; otherwise it parses the stored enum name, so a stored
   * string that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    if ( prefs!=null && prefs.contains(KEY_STATUS) ) {
      String statusValue = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusValue);
    } // end if

    return status;
  } // end method

  public static String getPrefix() {
    return PREFS_FILENAME+".";
  } // end method

  static void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1604180478_9a1875656a_PlaylistManager.currentPlaylist = playlist;
  } // end method

  static Playlist getCurrentPlaylist() {
    return Audioplayer_1604180478_9a1875656a_PlaylistManager.currentPlaylist;
  } // end method

  /**
   * These checks read the stored status rather than the field, so they work without a service
   * instance and also report a status stored by an earlier run.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context)==PlaylistStatus.EXPANDING;
  } // end method

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
  } // end method

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  } // end method

  @Override
  public void onCreate() {
    super.onCreate();
    // All broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
    // them, and the broadcast helpers need this set before any intent is handled.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  } // end method

  @Override
  public void onDestroy() {
    // cancel an unfinished loader, but never while saving
    if ( status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()) ) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    } // end if

    // Unlike the loader, the expander is cancelled whatever the status, including during an expand
    // that is followed by a save.
    if ( expander!=null && (expander.isPending() || expander.isRunning()) ) {
      expander.cancel();
    } // end if

    super.onDestroy();
  } // end method

  @Override
  protected void onHandleIntent(Intent intent) {
    if ( intent!=null ) {

      final String action = intent.getAction();

      if ( ACTION_LOAD.equals(action) ) {

        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without this extra the age limit is one day; createLoadIntent passes 0, which turns the
        // age check off.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if ( filename==null || "".equals(filename) ) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } // end if

        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Cancellation wins over a result: even when a playlist was read, and loadPlaylist already
        // passed it to AudioService, this reports CANCELLED_LOADING instead; an expander left from
        // an earlier job counts too.
        if ( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if ( playlist!=null ) {
          broadcastLoaded(filename, playlist);
        } else {
          // Reached for a stale, missing or failed file; loadPlaylist set the status, and the
          // broadcast carries it as the reason.
          broadcastNotLoaded(filename);
        } // end if

      } else if ( ACTION_EXPAND.equals(action) ) {

        setStatus(PlaylistStatus.EXPANDING);

        // only expand playlists that have been set in the class variable
        final Playlist list = getCurrentPlaylist();

        if ( list==null ) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } // end if

        // Taken before expanding so the error broadcasts below can still name the playlist.
        final String playlistId = list.id;

        // Each id defaults to 0, which is never a valid resource, and getStringArray throws
        // Resources.NotFoundException for it, so callers must supply all four ids.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test because "".equals(null) is false; savePlaylist then
        // rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = ("".equals(filename)==false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedList = null;

        if ( cancelled ) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, list.id);
          return;
        } else if ( list!=null ) {
          Resources res = getResources();

          if ( res!=null ) {
            // Kept in a field so onStartCommand and onDestroy can cancel it while it expands.
            expander = new Playlist.PlaylistExpander(list.id, list.name);
            if ( expander!=null ) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] types = res.getStringArray(trackTypesResId);
              // Metadata that the resource arrays do not hold is copied from the source playlist.
              expander.genre = list.genre;
              expander.artwork = list.artwork;
              expander.description = list.description;
              expander.sortOrder = list.sortOrder;
              expandedList = expander.expand(files, titles, descriptions, types).build();
            } // end if
          } // end if
        } // end if

        // Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING even if
        // it still built a list.
        if ( expander!=null && expander.isCancelled() ) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if ( expandedList!=null ) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService gets the list before the broadcast; broadcastExpanded also replaces the
          // current playlist, so a later save intent writes the expanded list.
          AudioService.playlistExpanded(expandedList);
          
          if ( expandedList!=null ) {
            broadcastExpanded(expandedList);
          } // end if

          if ( saveAfterExpanding ) {
            // Runs in the same job, so the status goes EXPANDED, then SAVING, then SAVED or
            // ERROR_SAVING, and the save broadcast follows the expanded one.
            savePlaylist(expandedList, filename);
          } // end if
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } // end if

      } else if ( ACTION_SAVE.equals(action) ) {

        setStatus(PlaylistStatus.SAVING);

        // Saves whatever is current when this intent is handled, which may come from an earlier
        // load or expand.
        Playlist list = Audioplayer_1604180478_9a1875656a_PlaylistManager.currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(list, filename);

      } else if ( ACTION_CANCEL.equals(action) ) {
        // cancelling is handled in onStartCommand()
      } // end if - action

    } // end if
  } // end method

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on the main thread when the intent arrives, before it is queued, so the flags reach a
    // job that is already running; the intent is still queued and hits the empty cancel branch.
    if ( intent!=null && ACTION_CANCEL.equals(intent.getAction()) ) {
      cancelled = true;
      if ( loader!=null ) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      } // end if
      if ( expander!=null ) {
        expander.cancel();
      } // end if

      // stopSelf() without a start id stops the service even if other start requests are still
      // queued.
      stopSelf();
    } // end if

    return super.onStartCommand(intent, flags, startId);
  } // end method

  /**
   * Returns a playlist only when the load was not cancelled, had no error and passed the age test;
   * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
   * after a cancel or loader error.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if ( loader==null ) {
      return playlist;
    } // end if

    try {
      // The time is read before loading, so time spent loading does not count toward the age.
      long nowMillisecs = System.currentTimeMillis();
      loader.load(this, filename);
      if ( loader.isCancelled() || loader.hasError() ) {
        // cancelled or failed: no playlist
      } else {
        long savedMillisecs = loader.timestamp;
        long ageMillisecs = nowMillisecs-savedMillisecs;
        // Example with a one-day limit of 86400000: a save 3600000 ms ago gives age 3600000, which
        // is young enough; a future timestamp gives a negative age and is stale; a limit of 0 or
        // less accepts any age.
        boolean youngEnough = maxAgeMillisecs<=0 || (ageMillisecs>=0 && ageMillisecs<=maxAgeMillisecs);
        if ( youngEnough==false ) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        } // end if
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.playlistLoaded(playlist);
      } // end if
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    } // end try-catch

    return playlist;
  } // end method

  /**
   * Checks its input, wraps the list in a new loader and writes it, then broadcasts SAVED or an
   * error; replacing the loader field means a cancel can reach it, but onDestroy leaves it alone
   * while SAVING.
   */
  private void savePlaylist(Playlist list, String filename) {
    if ( list==null || filename==null || "".equals(filename) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } // end if

    // Set again here because the expand path calls this without the SAVE branch's earlier status.
    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistLoader(list);

    if ( loader==null ) {
      return;
    } // end if

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } // end try-catch
  } // end method

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  } // end method

  private void saveStatus(String prefKey, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    if ( prefs!=null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor!=null ) {
        editor.putString(prefKey, status.name());
        // commit() writes at once on the worker thread, so the new status is stored before the
        // broadcast that follows it.
        editor.commit();
      } // end if
    } // end if
  } // end method

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if ( filename!=null ) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    } // end if
    if ( playlistId!=null ) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    } // end if
    broadcastManager.sendBroadcast(broadcast);
  } // end method

  private void broadcastLoaded(String filename, Playlist newPlaylist) {
    if ( newPlaylist!=null ) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The static field is set before sending, so a receiver calling getCurrentPlaylist gets this
      // playlist; the broadcast itself carries only the filename and id.
      Audioplayer_1604180478_9a1875656a_PlaylistManager.currentPlaylist = newPlaylist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
      broadcastManager.sendBroadcast(broadcast);
    } // end if
  } // end method

  private void broadcastNotLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra tells receivers why nothing loaded.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  } // end method

  private void broadcastExpanded(Playlist newPlaylist) {
    if ( newPlaylist!=null ) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Same ordering as the loaded broadcast: the current playlist is replaced before receivers
      // hear of it.
      Audioplayer_1604180478_9a1875656a_PlaylistManager.currentPlaylist = newPlaylist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
      broadcastManager.sendBroadcast(broadcast);
    } // end if
  } // end method

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    // Unlike the error and not-loaded broadcasts, this one carries no status extra.
    broadcast.setAction(BROADCAST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  } // end method
} // end class
