/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist file, expanding
 * the in-memory playlist with tracks from string-array resources, and saving it back to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static readStatus helpers can report progress to other components without binding. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. Expand and save
 * work on the static loadedPlaylist, so they need an earlier load or setLoadedPlaylist. A cancel
 * intent is handled on the main thread in onStartCommand, which sets flags that the worker checks
 * after its long steps.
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

public class Audioplayer_1604245779_13a9e5dcc6_PlaylistManager extends IntentService {
	/**
	 * Also prefixes every broadcast action, and getActionPrefix exposes it so receivers can match
	 * on it.
	 */
	private static final String ACTION_BASE = "com.valtevan.lullabies.Audioplayer_1604245779_13a9e5dcc6.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	private static final String PREFS_NAME = "com.valtevan.lullabies.Audioplayer_1604245779_13a9e5dcc6.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Extras use a shorter prefix than actions; EXTRA_FILENAME is public so receivers of the
	 * broadcasts can read it.
	 */
	private static final String EXTRA_BASE = "com.valtevan.lullabies.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	// the maximum age of a stored playlist, in milliseconds.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus constant name as a string, not the enum itself.
	 */
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Static, so the playlist outlives any one service instance and is shared by load, expand and
	 * save.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Written by onStartCommand on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1604245779_13a9e5dcc6_PlaylistManager() {
		super("Audioplayer_1604245779_13a9e5dcc6_PlaylistManager");
	}

	/**
	 * Without the zero max age this intent carries, onHandleIntent would default to a one-day
	 * limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1604245779_13a9e5dcc6_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or in error; the status
	 * it sets tells the caller which case applied.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (playlistFile != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if ( ! playlistFile.isCancelled() && ! playlistFile.hasError()) {
					final long playlistAge = now - playlistFile.timestamp;
					// With a max age of 86,400,000 (one day) and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit and the file is STALE; a negative age, from a
					// timestamp in the future, is also stale.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist here, before onHandleIntent sends
						// the loaded broadcast.
						AudioService.playlistLoaded(playlist);
					}
				}

			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success returns early with SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;

			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Field and preferences are updated together so in-process code and the static readers agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the next step runs.
	 */
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		// The intent carries the current status name, so setStatus must run before this.
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work from any context without a service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save under way is left to finish its file write; only loading and expanding are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			Intent i;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent carries no max age.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load, so a cancelled request reports
					// CANCELLED_LOADING even if the file was read.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;

					} else {
						if (playlist != null) {
							if (playlist != null) {
								i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}

							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Reached when no playlist was returned without a cancel: stale, not found or a
				// load error, told apart by the status extra.
				i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(i);
				return;

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty; a null
					// filename still passes here and savePlaylist then reports ERROR_SAVING.
					final boolean alsoSave = ("".equals(filename) == false
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else {
						if (expandedPlaylist == null && playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistBuilder != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
									// Id and name go through the constructor; the rest of the
									// metadata is copied so the expanded playlist keeps it.
									playlistBuilder.description = playlist.description;
									playlistBuilder.genre = playlist.genre;
									playlistBuilder.artwork = playlist.artwork;
									playlistBuilder.sortOrder = playlist.sortOrder;
									expandedPlaylist = playlistBuilder.expand(files,
											titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel from onStartCommand can arrive while expand runs, so the builder is
					// checked after it returns.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the expanded playlist before the broadcast
						// and before loadedPlaylist is replaced.
						AudioService.playlistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
				
							// Later expand and save requests now work on the expanded playlist.
							loadedPlaylist = expandedPlaylist;
				
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
							broadcastManager.sendBroadcast(i);
						}
						// When saving, the status moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING, and both the expanded and the save result broadcasts go
						// out.
						if (alsoSave) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and reports an error if no playlist has
				// been loaded.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
				return;

			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}

	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
