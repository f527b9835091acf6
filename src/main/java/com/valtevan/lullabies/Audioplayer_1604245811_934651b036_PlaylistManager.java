/*
 * Runs playlist work on the IntentService worker thread. onHandleIntent handles each LOAD, EXPAND
 * or SAVE intent in turn, drives a Playlist.PlaylistLoader or Playlist.PlaylistExpander, and
 * reports the outcome through local broadcasts. Every status change goes through setStatus, which
 * keeps the status in a field and also commits it to private SharedPreferences, so static helpers
 * such as isLoadingOrExpanding can read it without a service instance. The static currentPlaylist
 * passes work between steps: a load sets it, an expand reads it and replaces it with the expanded
 * result, and a save writes it out. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, by flagging the running loader or expander.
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

public class Audioplayer_1604245811_934651b036_PlaylistManager extends IntentService
{
	/**
	 * Intent actions for onHandleIntent; CANCEL is acted on in onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.action.CANCEL";
	
	/**
	 * Local broadcast actions, each sent with CATEGORY_DEFAULT through the LocalBroadcastManager
	 * obtained in onCreate.
	 */
	protected static final String BROADCAST_ERROR = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILE_NAME = "com.valtevan.lullabies.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valtevan.lullabies.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valtevan.lullabies.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valtevan.lullabies.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	protected static final String EXTRA_STATUS = "com.valtevan.lullabies.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.valtevan.lullabies.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Name of the private SharedPreferences file that holds the persisted status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.valtevan.lullabies.Audioplayer_1604245811_934651b036.PlaylistManager";
	
	protected static final String KEY_STATUS = "STATUS";
	
	// One day, used when the load intent carries no maximum age.
	private static final long MAX_PLAYLIST_STALENESS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Shared by every instance and by the static accessors. A successful load or expand sets it,
	 * and so does setCurrentPlaylist; expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audioplayer_1604245811_934651b036_PlaylistManager()
	{
		super("Audioplayer_1604245811_934651b036_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for the given file. Its max age of 0 turns off the staleness check in
	 * loadPlaylist, so the one-day default applies only to intents that omit the extra.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1604245811_934651b036_PlaylistManager.class);
		i.putExtra(Audioplayer_1604245811_934651b036_PlaylistManager.EXTRA_FILE_NAME, fileName);
		i.putExtra(Audioplayer_1604245811_934651b036_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Returns the playlist only when the loader finished without error or cancellation and the age
	 * test passed; otherwise it returns null. A thrown exception or a stale timestamp sets a
	 * matching status, while an error or cancellation reported without throwing leaves the status
	 * as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// Taken before load, so the time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				if (!this.loader.hasError() && !this.loader.isCancelled())
				{
					// Example: maxAge 86400000 with a timestamp 25 hours ago gives age 90000000,
					// which is STALE. A negative age (timestamp in the future) is STALE too.
					long playlistAge = now - this.loader.timestamp;
					
					// A max age of zero or less skips the check entirely, so any timestamp is
					// accepted.
					if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds))
					{
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// We got a playlist!
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.playlistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// File "filename" was not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref != null && pref.contains(KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	public static String getKeyPrefix()
	{
		return PREFS_NAME + '.';
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
		
	}

	/**
	 * A null playlist or a null or empty file name is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves through SAVING to SAVED, or to ERROR_SAVING if save
	 * throws IOException. The loader field is replaced here, so while the status is SAVING,
	 * onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{					
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);				
		}
		
		this.loader = new Playlist.PlaylistLoader(playlist);
			
		if (this.loader == null)
		{
			return;
		}
		
		try
		{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updating both the field and the stored preference keeps broadcastError, which reads the
	 * field, and the static helpers, which read preferences, in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		/*
		 * Just a notification: include the filename where the playlist was saved. No data is returned
		 * to the calling activity.
		 */
		Intent b = new Intent();
		b.setAction(BROADCAST_PLAYLIST_SAVED);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_FILE_NAME, filename);

		this.localBroadcastManager.sendBroadcast(b);				
	}

	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		// commit writes synchronously, so the stored status is in place before the broadcast that
		// usually follows.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			
			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must run first with the failure state;
	 * the file name and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
			b.putExtra(EXTRA_FILE_NAME, filename);
		
		if (playlistId != null)
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);					

		this.localBroadcastManager.sendBroadcast(b);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, so they work from any ContextWrapper without a running
	 * service but reflect only the last committed value.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast helper uses this manager, so they all depend on onCreate having run.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy()
    {
    	// A running or pending loader is marked cancelled unless a save is in progress, in which
    	// case the save's loader is left untouched.
    	if ((this.status != PlaylistStatus.SAVING) && (this.loader != null && (this.loader.isRunning() || this.loader.isPending())))
    	{    		
    		this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	
    	// The expander is stopped through its cancel method, whereas the loader's state field is
    	// set directly.
    	if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
    	{
    		this.expander.cancel();
    	}
    	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{	
		// IntentService may pass a null intent; nothing is done then.
		if (intent == null)
		{
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// Always set the status first to indicate the service is doing something.
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILE_NAME);
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_STALENESS);
			
			// A missing or empty name fails at once with ERROR_LOADING and is never handed to the
			// loader.
			if (playlistFileName == null || "".equals(playlistFileName))
			{		
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
									
			Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
									
			// If the work was cancelled, set the status accordingly and bail out.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
			{
				// This check runs after loading, so a cancel that arrives mid-load discards even a
				// fully loaded playlist. The expander test also reacts to an expander left
				// cancelled by an earlier EXPAND on this instance.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			
			if (playlist != null)
			{		
				if (playlist != null)
				{
					Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_LOADED);
					b.addCategory(Intent.CATEGORY_DEFAULT);

					// The static reference is updated before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					b.putExtra(EXTRA_FILE_NAME, playlistFileName);
					b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);					

					this.localBroadcastManager.sendBroadcast(b);
				}
			}
			else
			{
				Intent b = new Intent();
				b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				b.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING.
				b.putExtra(EXTRA_STATUS, this.status.name());
				b.putExtra(EXTRA_FILE_NAME, playlistFileName);
				
				this.localBroadcastManager.sendBroadcast(b);					
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Always set the status first to indicate the service is doing something.
			setStatus(PlaylistStatus.EXPANDING);
									
			Playlist playlist = null;
			String playlistId = null;
			
			// Expansion works on whatever a previous load or setCurrentPlaylist stored; with
			// nothing stored, it fails with ERROR_EXPANDING and no playlist id.
			Playlist unexpandedPlaylist = currentPlaylist;
									
			if (unexpandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			playlistId = unexpandedPlaylist.id;
						
			// Each resource id defaults to 0 when its extra is missing and is passed unchanged to
			// getStringArray.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String savedFileName = intent.getStringExtra(EXTRA_FILE_NAME);
			boolean saveAfterExpanding = false;
			
			// A null file name also passes this test, so the save flag is still read; savePlaylist
			// then rejects the null name with ERROR_SAVING after the EXPANDED broadcast.
			if (!"".equals(savedFileName))
			{
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			// Bail out if a cancellation request has already arrived.
			if (this.cancelled)
			{
				// Only a cancel that arrived before this point stops the work here; later ones act
				// through the expander.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			}
			else if (unexpandedPlaylist != null)
			{
				Resources r = getResources();

				if (r != null)
				{
					// The expander is stored in the field before expand runs, so a cancel from
					// onStartCommand can reach it while it works.
					this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
				
					if (this.expander != null)
					{					
						this.expander.description = unexpandedPlaylist.description;
						this.expander.genre = unexpandedPlaylist.genre;
						this.expander.artwork = unexpandedPlaylist.artwork;
						this.expander.sortOrder = unexpandedPlaylist.sortOrder;
						playlist =
							this.expander.expand
							(
								r.getStringArray(filesResId),
								r.getStringArray(titlesResId),
								r.getStringArray(descriptionsResId),
								r.getStringArray(trackTypesResId)
							)
							.build();
					}
				}				
			}
			
			/*
			 * Expanding may have finished before the cancellation request arrived; a cancelled
			 * expander still counts as cancelled.
			 */
			if (this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}				
			else if (playlist != null)
			{									
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist. currentPlaylist is swapped to it just below.
				AudioService.playlistExpanded(playlist);
				
				if (playlist != null)
				{
					Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_EXPANDED);
					b.addCategory(Intent.CATEGORY_DEFAULT);
					// As with a load, currentPlaylist is swapped before the broadcast, so
					// receivers see the expanded playlist.
					currentPlaylist = playlist;
					b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					this.localBroadcastManager.sendBroadcast(b);
				}
				
				// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then SAVED or an error.
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, savedFileName);
				}
			}
			else
			{
				// Reached when getResources returned null or build produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Always set the status first to indicate the service is doing something.
			setStatus(PlaylistStatus.SAVING);						
			// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String playlistFileName = intent.getStringExtra(EXTRA_FILE_NAME);				
			
			savePlaylist(playlist, playlistFileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{			
			// Cancellation is handled in onStartCommand().
		}
	}

    /**
     * Runs on the main thread when an intent arrives, before it is queued, so a CANCEL reaches the
     * loader or expander even while onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
        	String action = intent.getAction(); 
            
            if (ACTION_CANCEL.equals(action))
            {
        		this.cancelled = true;
            	
            	// Tell the loader or the expander to stop as soon as possible.
            	if (this.loader != null)
            	{
            		this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	
            	if (this.expander != null)
            		this.expander.cancel();
            	
            	stopSelf();

            }
        }
        
        // The CANCEL intent still goes to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
